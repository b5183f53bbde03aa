final class EdgeScanStepper extends Segment
{

	int mode;

	int direction;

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
		direction = 1;
	}


	final void setupEdge(int y)
	{
		lastY = -1;
		if (super.linear)
		{
			this.stepFixed = ((super.endX - super.startX) << 16) / (super.endY - super.startY);
			this.xFixed = (super.startX << 16) + this.stepFixed * (y - super.startY);
			this.currentX = (this.xFixed + 32768) >> 16;
		}
		else
		{
			// forward differencing of the quadratic curve, 16.16 fixed point
			int ddx = (super.startX - 2 * controlX + super.endX);
			int dx2 = 2 * (controlX - super.startX);
			int ddy = (super.startY - 2 * super.controlY + super.endY);
			int dy2 = 2 * (super.controlY - super.startY);
			this.remainingSteps = 2 * (super.endY - super.startY);
			int recip = 16777216 / this.remainingSteps;
			int recipSq = (int)((long) recip * recip >> 24);
			this.stepFixed = dx2 * recip;
			this.dxStep = 2 * ddx * recipSq;
			this.xStepFixed = dy2 * recip;
			this.dyStep = 2 * ddy * recipSq;
			this.xFixed = super.startX << 16;
			this.yFixed = super.startY << 16;
			this.currentX = super.startX;

			if (y > super.startY) this.advanceTo(y);
		}
	}


	final void advanceTo(int y)
	{
		boolean debug = Renderer.strictMode;
		if (y == lastY) return;
		lastY = y;

		if (super.linear)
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
