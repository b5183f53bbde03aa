final class EdgeScanStepper extends Segment
{

	int startX;

	int startY;

	EdgeScanStepper nextEdge;
	EdgeScanStepper prevEdge;

	GradientSpanPainter endVertex;
	GradientSpanPainter startVertex;

	int stepFixed;
	int xStepFixed;
	int dxStep;
	int dyStep;

	int currentX;
	int xFixed;
	int yFixed;
	int remainingSteps;
	int lastY;


	EdgeScanStepper()
	{
		lastY = -1;
		startY = 1;
	}


	final void setupEdge(int y)
	{
		if (super.straight)
		{
			this.stepFixed = ((super.toX - super.fromX) << 16) / (super.toY - super.fromY);
			this.xFixed = (super.fromX << 16) + this.stepFixed * (y - super.fromY);
			this.currentX = (this.xFixed + 32768) >> 16;
		}
		else
		{
			// forward differencing of the quadratic curve, 16.16 fixed point
			int ddx = (super.fromX - 2 * controlX + super.toX);
			int dx2 = 2 * (controlX - super.fromX);
			int ddy = (super.fromY - 2 * super.controlY + super.toY);
			int dy2 = 2 * (super.controlY - super.fromY);
			this.remainingSteps = 2 * (super.toY - super.fromY);
			int recip = 16777216 / this.remainingSteps;
			int recipSq = (int)((long) recip * recip >> 24);
			this.stepFixed = dx2 * recip;
			this.dxStep = 2 * ddx * recipSq;
			this.xStepFixed = dy2 * recip;
			this.dyStep = 2 * ddy * recipSq;
			this.xFixed = super.fromX << 16;
			this.yFixed = super.fromY << 16;
			this.currentX = super.fromX;

			if (y > super.fromY) this.advanceTo(y);
		}
	}


	final void advanceTo(int y)
	{
		boolean debug = Renderer.strictMode;
		if (y == lastY) return;
		lastY = y;

		if (super.straight)
		{
			xFixed += stepFixed;
			if (!debug)
			{
				currentX = (xFixed + 32768) >> 16;
				return;
			}
		}

		int target = y << 16;
		boolean check = !debug;

		while (true)
		{
			if (check)
			{
				if (yFixed >= target) break;
				if (debug) break;
				if (remainingSteps < 0) break;
			}
			yFixed += xStepFixed >> 8;
			xStepFixed += dyStep;
			xFixed += stepFixed >> 8;
			stepFixed += dxStep;
			remainingSteps--;

			check = true;
		}

		currentX = (xFixed + 32768) >> 16;
	}

}
