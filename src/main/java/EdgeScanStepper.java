/**
 * Steps one polygon edge down the scanlines and keeps the rounded x where it crosses each row. A
 * straight edge adds a fixed 16.16 slope per new row. A curved edge is walked by forward
 * differencing until its y reaches the row. setupEdge must run before advanceTo.
 */
final class EdgeScanStepper extends Segment
{

	int mode;

	int direction;

	EdgeScanStepper nextEdge;
	EdgeScanStepper nextInRow;

	GradientSpanPainter painter0;
	GradientSpanPainter painter1;

	int xStep;
	int yStep;
	int xStepChange;
	int yStepChange;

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
			// The slope is in 16.16 fixed point: an edge from (0,0) to (10,4) gives xStep 163840,
			// which is 2.5 pixels per row.
			this.xStep = ((super.endX - super.startX) << 16) / (super.endY - super.startY);
			this.xFixed = (super.startX << 16) + this.xStep * (y - super.startY);
			this.currentX = (this.xFixed + 32768) >> 16;
		}
		else
		{
			// forward differencing of the quadratic curve, 16.16 fixed point
			int ddx = (super.startX - 2 * controlX + super.endX);
			int dx2 = 2 * (controlX - super.startX);
			int ddy = (super.startY - 2 * super.controlY + super.endY);
			int dy2 = 2 * (super.controlY - super.startY);
			// There are two substeps per row. recip is 2^24 divided by the step count, and recipSq
			// squares it back to the same scale: 8 rows give 16 steps, recip 1048576 and recipSq
			// 65536.
			this.remainingSteps = 2 * (super.endY - super.startY);
			int recip = 16777216 / this.remainingSteps;
			int recipSq = (int)((long) recip * recip >> 24);
			this.xStep = dx2 * recip;
			this.xStepChange = 2 * ddx * recipSq;
			this.yStep = dy2 * recip;
			this.yStepChange = 2 * ddy * recipSq;
			this.xFixed = super.startX << 16;
			this.yFixed = super.startY << 16;
			this.currentX = super.startX;

			if (y > super.startY) this.advanceTo(y);
		}
	}


	final void advanceTo(int y)
	{
		boolean debug = Renderer.strictMode;
		// A repeated call for the same row does nothing, so each row is stepped only once.
		if (y == lastY) return;
		lastY = y;

		if (super.linear)
		{
			xFixed += xStep;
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
				// The walk stops once the curve's y reaches the row or its step budget runs out.
				if (yFixed >= target) break;
				if (debug) break;
				if (remainingSteps < 0) break;
			}
			// The steps carry 24 fraction bits, and shifting them right by 8 brings them to 16.16.
			yFixed += yStep >> 8;
			yStep += yStepChange;
			xFixed += xStep >> 8;
			xStep += xStepChange;
			remainingSteps--;

			check = true;
		}

		currentX = (xFixed + 32768) >> 16;
	}

}
