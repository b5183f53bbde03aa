/**
 * Linked node, through next, holding an index and one target: an AffineTransform, a ColorTransform
 * or an integer index, chosen by the constructor.
 */
class Reference {
	int index;

	public int extra;

	AffineTransform target;

	ColorTransform altTarget;

	int targetIndex;

	Reference next;

	Reference(AffineTransform target, int index) {
		this.target = target;
		this.index = index;
	}

	Reference(ColorTransform altTarget, int index) {
		this.altTarget = altTarget;
		this.index = index;
	}

	Reference(int targetIndex, int index) {
		this.targetIndex = targetIndex;

		this.index = index;
	}
}
