/*
 * Decodes a shape definition from a bit stream into a flat int array of records, then replays
 * those records for a scene node to emit scan-conversion edges. readDefinition fills the array
 * through readStyleRecords and readEdgeRecords, and begin calls reset and then execute, which
 * rebuilds painters in readStyleTable and turns each move, line and curve into a device-space
 * segment. flush hands each segment to the stroker (drawCurve, drawArc, closePath) and to the
 * filler (drawSegment), and both push EdgeScanStepper objects onto sceneNode.edges. The pen,
 * anchor and join points are shared fields that each replay overwrites, so reset must run before
 * execute. The comments follow the path taken when Renderer.strictMode is false.
 */
import java.awt.Point;
import java.util.Vector;

class ShapeRenderer extends Node {
	/**
	 * Passed to every readColor call; from 2 upward a count byte of 255 is followed by a 16-bit
	 * count.
	 */
	int version;
	/**
	 * Bit source for decoding; readDefinition replaces the constructor's reader with the caller's.
	 */
	BitStreamReader bits;
	Bounds shapeBounds;
	SceneNode sceneNode;
	AffineTransform matrix;
	/**
	 * Next painter priority: reset seeds it with the node key shifted left 16 bits, and each new
	 * style table and each built painter increments it.
	 */
	int depthBase;
	/**
	 * Passed to setStyles, where it turns the edge mode for a lone fill style from 1 into 2.
	 */
	boolean inverted;
	boolean hasFill = false;
	GradientSpanPainter[] fillStyles;
	int fillStyle0Index;
	int fillStyle1Index;
	GradientSpanPainter fillStyle0;
	GradientSpanPainter fillStyle1;
	/**
	 * 0 when both fill styles are set, 1 for a single style, 2 for a single style while inverted;
	 * copied onto fill edges.
	 */
	int fillEdgeMode;
	boolean stroking = false;
	GradientSpanPainter[] lineStyles;
	/**
	 * Stroke widths already scaled by the shape transform, index-aligned with lineStyles; slot 0
	 * is never written.
	 */
	int[] lineWidths;
	int lineStyleIndex;
	GradientSpanPainter lineStyle;
	int lineWidth;
	/**
	 * Bit widths of the fill and line style indices in edge records; reread after each embedded
	 * style table.
	 */
	int fillBits;
	int lineBits;
	/**
	 * One reusable segment that lineBy and curveBy fill and flush passes on at once.
	 */
	Segment currentPath;
	/**
	 * True once the current stroke has drawn a piece, so startA, startCenter and startB hold its
	 * start offsets.
	 */
	boolean started;
	/**
	 * Recursion depth of drawCurve flattening, capped at 5.
	 */
	int depth;
	/**
	 * Pen position in untransformed shape units; anchorPoint holds the same point after the
	 * transform.
	 */
	Point penPoint;
	Point anchorPoint;
	Point controlPoint;
	Point endPoint;
	/**
	 * End of the last stroked segment, or Integer.MIN_VALUE in both coordinates before the current
	 * stroke has any segment.
	 */
	Point lastPoint;
	/**
	 * endB, endA and endCenter are the offset points and centre at the end of the last stroked
	 * piece, used for the next join.
	 */
	Point endB;
	Point endA;
	Point endCenter;
	Point startB;
	Point startA;
	Point startCenter;
	Point tempPointA;
	Point tempPointB;
	/**
	 * capacity and writeIndex track the size and next free slot of records while decoding;
	 * readIndex is the replay cursor.
	 */
	int capacity;
	int writeIndex;
	int readIndex;
	// Decoded shape records, written while reading and replayed by execute()
	int[] records;

	ShapeRenderer(int version) {
		super.type = 2;
		this.version = version;
		this.bits = new BitStreamReader();
		this.shapeBounds = new Bounds();
		this.currentPath = new Segment();
		this.inverted = false;
		this.lastPoint = new Point(0, 0);
		this.endB = new Point(0, 0);
		this.endA = new Point(0, 0);
		this.penPoint = new Point(0, 0);
		this.anchorPoint = new Point(0, 0);
		this.controlPoint = new Point(0, 0);
		this.endPoint = new Point(0, 0);
		this.endCenter = new Point(0, 0);
		this.startB = new Point(0, 0);
		this.startA = new Point(0, 0);
		this.startCenter = new Point(0, 0);
		this.tempPointA = new Point(0, 0);
		this.tempPointB = new Point(0, 0);
		this.fillStyles = new GradientSpanPainter[1];
		this.lineStyles = new GradientSpanPainter[1];
		this.lineWidths = new int[1];
	}

	/**
	 * Writes a leading 0,16 pair that execute replays as a style change with only flag 0x10, so
	 * the first style table is loaded by the same code as tables embedded later. Returns the
	 * character id.
	 */
	int readDefinition(Reader reader) {
		bits = reader;
		super.characterId = reader.readU16();
		shapeBounds = reader.readRect();
		ensureCapacity(20);
		records[writeIndex++] = 0;
		records[writeIndex++] = 16;
		readStyleRecords();
		readEdgeRecords();
		return super.characterId;
	}

	/**
	 * Appends edge records: a style change is 0, flags, then x,y if 0x1, fill0 if 0x2, fill1 if
	 * 0x4, line if 0x8 and the inline style table if 0x10, and flags of 0 ends the shape. A
	 * straight edge is 1,1,dx,dy and a curve is 1,0,controlDx,controlDy,anchorDx,anchorDy; a
	 * horizontal edge of 20 becomes 1,1,20,0.
	 */
	void readEdgeRecords() {
		boolean strict = Renderer.strictMode;
		bits.resetBits();
		fillBits = bits.readBits(4);
		lineBits = bits.readBits(4);
		while (true) {
			// Eight slots cover the longest record, a style change with a move and three indices
			// (seven values).
			ensureCapacity(8);
			int next;
			if (bits.readBits(1) == 0) {
				records[writeIndex++] = 0;
				next = records[writeIndex++] = bits.readBits(5);
				if (!strict) {
					if (next == 0) {
						return;
					}
					if ((next & 0x1) != 0) {
						// The move carries its own 5-bit width for the two signed coordinates,
						// which setPen later uses as an absolute position.
						int moveBits = bits.readBits(5);
						records[writeIndex++] = bits.readSignedBits(moveBits);
						records[writeIndex++] = bits.readSignedBits(moveBits);
					}

					if ((next & 0x2) != 0) {
						records[writeIndex++] = bits.readBits(fillBits);
					}

					if ((next & 0x4) != 0) {
						records[writeIndex++] = bits.readBits(fillBits);
					}

					if ((next & 0x8) != 0) {
						records[writeIndex++] = bits.readBits(lineBits);
					}

					if ((next & 0x10) == 0) {
						continue;
					}
					// The new table lands right after the indices, which is where execute expects
					// it; the index widths are then read again.
					readStyleRecords();
					bits.resetBits();
					fillBits = bits.readBits(4);
					lineBits = bits.readBits(4);
					if (!strict) {
						continue;
					}
					records[writeIndex++] = 1;
					next = bits.readBits(1);
				}
			} else {
				records[writeIndex++] = 1;
				next = bits.readBits(1);
			}

			if (next != 0) {
				records[writeIndex++] = 1;
				// Edge values are 2 bits wider than the 4-bit field says: a field of 5 gives 7-bit
				// signed values.
				int numBits = bits.readBits(4) + 2;
				if (bits.readBits(1) != 0) {
					records[writeIndex++] = bits.readSignedBits(numBits);
					records[writeIndex++] = bits.readSignedBits(numBits);
					if (!strict) {
						continue;
					}
				}
				if (bits.readBits(1) != 0) {
					// A vertical line stores dx as 0, and the path below stores dy as 0 for a
					// horizontal one, so every straight edge replays as lineBy(dx, dy).
					records[writeIndex++] = 0;
					records[writeIndex++] = bits.readSignedBits(numBits);
					if (!strict) {
						continue;
					}
				}
				records[writeIndex++] = bits.readSignedBits(numBits);
				records[writeIndex++] = 0;
				if (!strict) {
					continue;
				}
			}

			records[writeIndex++] = 0;
			int numBits = bits.readBits(4) + 2;
			records[writeIndex++] = bits.readSignedBits(numBits);
			records[writeIndex++] = bits.readSignedBits(numBits);
			records[writeIndex++] = bits.readSignedBits(numBits);
			records[writeIndex++] = bits.readSignedBits(numBits);
		}
	}

	/**
	 * Appends the fill count, then per fill a type byte followed by six matrix values, a stop
	 * count and ratio,color pairs (bit 0x10), or a character id and six matrix values (bit 0x40),
	 * or one color; then the line count and width,color pairs. Returns true after the line styles.
	 */
	boolean readStyleRecords() {
		boolean strict = Renderer.strictMode;
		int fillstylecount = bits.readU8();
		if (fillstylecount == 255 && version >= 2) {
			fillstylecount = bits.readU16();
		}

		// 24 slots per fill exceed the eight a gradient header or bitmap entry takes; gradient
		// stops reserve their own room.
		ensureCapacity(fillstylecount * 24 + 1);
		records[writeIndex++] = fillstylecount;
		int outerIdx = 1;
		boolean outerCond = !strict;
		while (true) {
			int fillType;
			// true means check whether fill styles remain, false means read the next type byte.
			if (outerCond) {
				if (outerIdx <= fillstylecount) {
					outerCond = false;
					continue;
				}
				// Reached once outerIdx passes the fill count, so the line table follows the fills
				// directly.
				int linestylecount = bits.readU8();
				fillType = linestylecount;
				if (!strict) {
					if (fillType == 255 && version >= 2) {
						linestylecount = bits.readU16();
					}

					ensureCapacity(linestylecount * 2 + 1);
					records[writeIndex++] = linestylecount;
					int lineCounter = 1;
					boolean lineFlag = !strict;
					while (true) {
						if (lineFlag) {
							if (lineCounter > linestylecount) {
								return true;
							}
							lineFlag = false;
							continue;
						}
						int linestylewidth = bits.readU16();
						records[writeIndex++] = linestylewidth;
						records[writeIndex++] = bits.readColor(version);
						lineCounter++;
						lineFlag = true;
					}
				}
			} else {
				fillType = bits.readU8();
			}

			records[writeIndex++] = fillType;
			if ((fillType & 0x10) != 0) {
				AffineTransform gradientMatrix = bits.readMatrix();
				// Matrix order m00, m10, m01, m11, translateX, translateY must match the order
				// readStyleTable reads back.
				records[writeIndex++] = gradientMatrix.m00;
				records[writeIndex++] = gradientMatrix.m10;
				records[writeIndex++] = gradientMatrix.m01;
				records[writeIndex++] = gradientMatrix.m11;
				records[writeIndex++] = gradientMatrix.translateX;
				records[writeIndex++] = gradientMatrix.translateY;
				int numStops = bits.readU8();
				ensureCapacity(numStops * 2 + 1);
				records[writeIndex++] = numStops;
				int innerCounter = 0;
				boolean innerFlag = !strict;
				while (true) {
					if (innerFlag) {
						if (innerCounter >= numStops) {
							break;
						}
						innerFlag = false;
						continue;
					}
					int ratio = bits.readU8();
					records[writeIndex++] = ratio;
					records[writeIndex++] = bits.readColor(version);
					innerCounter++;
					innerFlag = true;
				}
			} else if ((fillType & 0x40) != 0) {
				int charid = bits.readU16();
				records[writeIndex++] = charid;
				AffineTransform bitmapMatrix = bits.readMatrix();
				records[writeIndex++] = bitmapMatrix.m00;
				records[writeIndex++] = bitmapMatrix.m10;
				records[writeIndex++] = bitmapMatrix.m01;
				records[writeIndex++] = bitmapMatrix.m11;
				records[writeIndex++] = bitmapMatrix.translateX;
				records[writeIndex++] = bitmapMatrix.translateY;
				if (strict) {
					records[writeIndex++] = bits.readColor(version);
				}
			} else {
				records[writeIndex++] = bits.readColor(version);
			}

			outerIdx++;
			outerCond = true;
		}
	}

	void placeOn(Canvas canvas, Sprite sprite, int frame) {
		// The character id fills the upper 16 bits above the sprite key: id 3 with sprite key 5
		// gives 0x30005.
		int sortKey = super.characterId << 16 | sprite.sortKey;
		SceneNode node = new SceneNode(canvas.owner, canvas.nodes, this, sortKey, sprite, frame);
		canvas.nodes.addChild(node);
	}

	void begin(SceneNode node) {
		// A renderer whose definition was never read has no records and draws nothing.
		if (records == null) {
			return;
		}
		reset(node, node.finalTransform);
		execute();
	}

	void reset(SceneNode node, AffineTransform transform) {
		sceneNode = node;
		matrix = transform;
		// Node key 2 gives 131072; the leading 0,16 record raises it to 131073 before the first
		// painter gets a priority.
		depthBase = node.key << 16;
		readIndex = 0;
		lastPoint.setLocation(0, 0);
		endB.setLocation(0, 0);
		endA.setLocation(0, 0);
		penPoint.setLocation(0, 0);
		// The anchor starts at the transformed origin, so an edge before any move begins at the
		// shape origin.
		matrix.transform(penPoint, anchorPoint);
		controlPoint.setLocation(0, 0);
		endPoint.setLocation(0, 0);
		endCenter.setLocation(0, 0);
		startB.setLocation(0, 0);
		startA.setLocation(0, 0);
		startCenter.setLocation(0, 0);
		// Styles are cleared but the style arrays are kept until readStyleTable replaces them.
		hasFill = false;
		stroking = false;
		fillStyle1 = null;
		fillStyle0 = null;
		lineStyleIndex = 0;
		fillStyle0Index = 0;
		fillStyle1Index = 0;
	}

	/**
	 * Replays records until the end record, capping an open stroke with closePath before
	 * returning.
	 */
	void execute() {
		boolean strict = Renderer.strictMode;
		while (true) {
			int next;
			if (records[readIndex++] == 0) {
				next = records[readIndex++];
				if (!strict) {
					if (next == 0) {
						if (!stroking) {
							return;
						}
						closePath();
						return;
					}

					if ((next & 0x1) != 0) {
						// Java evaluates arguments left to right, so x and y are consumed in
						// stored order; the same holds for lineBy and curveBy.
						setPen(records[readIndex++], records[readIndex++]);
					}

					if ((next & 0x2) != 0) {
						fillStyle0Index = records[readIndex++];
					}

					if ((next & 0x4) != 0) {
						fillStyle1Index = records[readIndex++];
					}

					if ((next & 0x8) != 0) {
						lineStyleIndex = records[readIndex++];
					}

					if ((next & 0x10) != 0) {
						// This extra step per table keeps priorities rising from one table to the
						// next.
						++depthBase;
						readStyleTable();
					}

					if ((next & 0x6) != 0) {
						setStyles(fillStyleAt(fillStyle0Index), fillStyleAt(fillStyle1Index), inverted);
					}

					// The line style is resolved again after a move or a line index change, so a
					// move ends the open stroke through setLineStyle and closePath.
					if ((next & 0x9) == 0) {
						continue;
					}

					// Index 0 finds a null painter and out-of-range indices pass null, and both
					// turn stroking off.
					if (lineStyleIndex >= 0 && lineStyleIndex < lineStyles.length && lineStyleIndex < lineWidths.length) {
						setLineStyle(lineWidths[lineStyleIndex], lineStyles[lineStyleIndex]);
					} else {
						setLineStyle(0, null);
					}
					if (!strict) {
						continue;
					}

					next = records[readIndex++];
				}
			} else {
				next = records[readIndex++];
			}

			// Tag 1 with the straight flag set is a line, otherwise a curve with four deltas.
			if (next != 0) {
				lineBy(records[readIndex++], records[readIndex++]);
				if (!strict) {
					continue;
				}
			}

			curveBy(records[readIndex++], records[readIndex++], records[readIndex++], records[readIndex++]);
		}
	}

	/**
	 * Rebuilds painters from the table at readIndex. Arrays are sized count+1 so 1-based indices
	 * map directly and slot 0 stays null; a count of 0 keeps the previous array. Each painter
	 * takes depthBase++ in table order.
	 */
	void readStyleTable() {
		boolean strict = Renderer.strictMode;
		int fillstylecount = records[readIndex++];
		int counter = 0;
		int state;
		if (fillstylecount != 0) {
			fillStyles = new GradientSpanPainter[fillstylecount + 1];
			counter = 1;
			state = strict ? 0 : 1;
		} else {
			state = 2;
		}

		// State 1 checks for remaining fills, state 0 reads a type, and the default state reads
		// the line table and returns.
		while (true) {
			int fillType;
			switch (state) {
				case 0:
					fillType = records[readIndex++];
					break;
				case 1:
					if (counter > fillstylecount) {
						state = 2;
						continue;
					}
					state = 0;
					continue;
				default:
					// counter now holds the line style count
					counter = records[readIndex++];
					fillType = counter;
					if (!strict) {
						if (fillType != 0) {
							lineStyles = new GradientSpanPainter[counter + 1];
							lineWidths = new int[counter + 1];
							int i = 1;
							int lineFlag = strict ? 0 : 1;
							while (true) {
								if (lineFlag != 0) {
									if (i > counter) {
										return;
									}
									lineFlag = 0;
								} else {
									int linestylewidth = records[readIndex++];
									// Widths are scaled through the shape transform by
									// approximateLength.
									lineWidths[i] = matrix.approximateLength(linestylewidth);
									GradientSpanPainter painter = new GradientSpanPainter(records[readIndex++]);
									if (sceneNode.colorEffect != null) {
										sceneNode.colorEffect.apply(painter);
									}
									lineStyles[i] = painter;
									painter.priority = depthBase++;
									++i;
									lineFlag = 1;
								}
							}
						}
						return;
					}
					break;
			}

			GradientSpanPainter painter;
			build: {
				if ((fillType & 0x10) != 0) {
					AffineTransform gradientMatrix = new AffineTransform();
					gradientMatrix.m00 = records[readIndex++];
					gradientMatrix.m10 = records[readIndex++];
					gradientMatrix.m01 = records[readIndex++];
					gradientMatrix.m11 = records[readIndex++];
					gradientMatrix.translateX = records[readIndex++];
					gradientMatrix.translateY = records[readIndex++];
					int numStops = records[readIndex++];
					int[] stopColors = new int[numStops];
					int[] stopRatios = new int[numStops];
					int stopIndex = 0;
					int stopFlag = strict ? 0 : 1;
					while (true) {
						if (stopFlag != 0) {
							// Once all stops are copied the painter is built with both the
							// gradient matrix and the shape transform.
							if (stopIndex < numStops) {
								stopFlag = 0;
								continue;
							}
							painter = new GradientSpanPainter(fillType, numStops, stopColors, stopRatios, gradientMatrix, matrix);
							if (!strict) {
								if (sceneNode.colorEffect != null) {
									sceneNode.colorEffect.applyGradient(painter);
									if (strict) {
										break;
									}
								}
								break build;
							}
						} else {
							stopRatios[stopIndex] = records[readIndex++];
							stopColors[stopIndex] = records[readIndex++];
						}
						++stopIndex;
						stopFlag = 1;
					}
				}

				if ((fillType & 0x40) != 0) {
					int charId = records[readIndex++];
					AffineTransform bitmapMatrix = new AffineTransform();
					bitmapMatrix.m00 = records[readIndex++];
					bitmapMatrix.m10 = records[readIndex++];
					bitmapMatrix.m01 = records[readIndex++];
					bitmapMatrix.m11 = records[readIndex++];
					bitmapMatrix.translateX = records[readIndex++];
					bitmapMatrix.translateY = records[readIndex++];
					// Solid green stands in when the bitmap is missing
					painter = new GradientSpanPainter(-16711936);
					Node node = super.dictionary.getEntry(charId);
					// Without a type-1 entry for the id the green painter is kept.
					if (node == null || node.type != 1) {
						break build;
					}

					painter.texture = (MipmapTexture) node;
					// A texture is retained once per node even when several fills use it.
					if (sceneNode.retainedTextures == null) {
						sceneNode.retainedTextures = new Vector<>(1, 5);
					}

					if (sceneNode.retainedTextures.indexOf(painter.texture) == -1) {
						sceneNode.retainedTextures.addElement(painter.texture);
						painter.texture.retain();
					}

					painter.texture.getCachedSize();
					painter.fillType = fillType;
					// The shape transform, with translations shifted left 16 bits, is multiplied
					// by a uniform 16384 scale, combined with the bitmap matrix shifted the same
					// way, and inverted to map device points into bitmap space.
					AffineTransform scale = new AffineTransform();
					scale.setScale(16384, 16384);
					AffineTransform shapeMatrix = new AffineTransform(matrix);
					shapeMatrix.translateX <<= 16;
					shapeMatrix.translateY <<= 16;
					AffineTransform scaled = AffineTransform.multiply(shapeMatrix, scale);
					bitmapMatrix.translateX <<= 16;
					bitmapMatrix.translateY <<= 16;
					painter.inverseTransform = AffineTransform.multiply(bitmapMatrix, scaled).invert();
					matrix.decompose();
					float rotation = matrix.rotation;
					// Bilinear sampling stays off only when rotation is 0 or 180 degrees and m00
					// equals 13107.
					if (rotation != 0.0F && rotation != 180.0F || matrix.m00 != 13107) {
						painter.bilinear = true;
					}

					painter.hasAlphaMask = true;
					// Per-pixel steps along a span come from the first column of the inverse.
					painter.uStep = painter.inverseTransform.m00;
					painter.vStep = painter.inverseTransform.m10;
					if (sceneNode.colorEffect == null) {
						break build;
					}

					painter.colorFilter = sceneNode.colorEffect;
					// With a color effect the painter gets the filter and drops the alpha mask
					// flag.
					painter.hasAlphaMask = false;
					if (!strict) {
						break build;
					}
				}

				painter = new GradientSpanPainter(records[readIndex++]);
				if (sceneNode.colorEffect != null) {
					sceneNode.colorEffect.apply(painter);
				}
			}

			// counter starts at 1, matching the 1-based fill indices.
			fillStyles[counter] = painter;
			painter.priority = depthBase++;
			++counter;
			state = 1;
		}
	}

	final void beginStroke(int width, GradientSpanPainter gradient) {
		started = false;
		// Widths below 4 are raised to 4; lastPoint gets the sentinel meaning no segment yet.
		lineWidth = Math.max(4, width);
		lineStyle = gradient;
		lastPoint.y = lastPoint.x = Integer.MIN_VALUE;
	}

	final void strokeSegment(Segment seg) {
		// The end is recorded even for a zero-length segment, so closePath can still draw a dot
		// there.
		lastPoint.x = seg.endX;
		lastPoint.y = seg.endY;
		if (seg.startX != seg.endX || seg.startY != seg.endY || seg.startX != seg.controlX || seg.startY != seg.controlY) {
			seg = adjustForStroke(seg);
			drawCurve(seg);
		}
	}

	/**
	 * Strokes a segment as two edges offset by half the width on each side, with round joins.
	 * Curves are first halved while their deviation exceeds 6 and twice the chord estimate, down
	 * to depth 5.
	 */
	final void drawCurve(Segment seg) {
		boolean strict = Renderer.strictMode;
		if (!seg.linear && depth < 5) {
			int deviation = seg.deviation();
			if (deviation > 6 && 2 * deviation > AffineTransform.approxHypot(seg.startX - seg.endX, seg.startY - seg.endY)) {
				Segment head = new Segment(seg);
				// 32768 is one half on the 65536 fraction scale that drawSegment's split also
				// uses.
				Segment tail = head.split(32768);
				++depth;
				drawCurve(head);
				drawCurve(tail);
				--depth;
				return;
			}
		}

		int distance = lineWidth / 2;
		// The normal is (dy, -dx) of the start tangent, falling back to the chord when control and
		// start coincide.
		int normalX = seg.controlY - seg.startY;
		int normalY = seg.startX - seg.controlX;
		if (normalX == 0 && normalY == 0) {
			normalX = seg.endY - seg.startY;
			normalY = seg.startX - seg.endX;
		}

		int length = AffineTransform.accurateHypot(normalX, normalY);
		if (length > 0) {
			// Fixed-point rescale to half width: distance 5 with normal (0,10) gives scale 32768
			// and normalY (32768*10+32768)>>16 = 5.
			int scale = (int) (((long) distance << 16) / length);
			normalX = (int) ((long) scale * normalX + 32768L >> 16);
			normalY = (int) ((long) scale * normalY + 32768L >> 16);
		}

		int endNormalX;
		int endNormalY;
		if (!seg.linear || strict) {
			endNormalX = seg.endY - seg.controlY;
			endNormalY = seg.controlX - seg.endX;
			if (endNormalX == 0 && endNormalY == 0) {
				endNormalX = seg.endY - seg.startY;
				endNormalY = seg.startX - seg.endX;
			}

			int endLength = AffineTransform.accurateHypot(endNormalX, endNormalY);
			if (endLength > 0) {
				int scale2 = (int) (((long) distance << 16) / endLength);
				endNormalX = (int) ((long) scale2 * endNormalX + 32768L >> 16);
				endNormalY = (int) ((long) scale2 * endNormalY + 32768L >> 16);
			}
		} else {
			endNormalX = normalX;
			endNormalY = normalY;
		}

		Point offsetStartA = new Point(seg.startX + normalX, seg.startY + normalY);
		Point offsetEndA = new Point(seg.endX + endNormalX, seg.endY + endNormalY);
		Point offsetStartB = new Point(seg.startX - normalX, seg.startY - normalY);
		Point offsetEndB = new Point(seg.endX - endNormalX, seg.endY - endNormalY);
		// Side A runs end to start and side B start to end, so the two sides of the band wind
		// oppositely.
		if (seg.linear && !strict) {
			drawLine(offsetEndA, offsetStartA);
			drawLine(offsetStartB, offsetEndB);
		} else {
			drawSegment(new Segment(seg, offsetStartA, offsetEndA).reverse(), true, 0);
			drawSegment(new Segment(seg, offsetStartB, offsetEndB), true, 0);
		}

		// The first piece saves its start offsets for closePath; later pieces join the previous
		// end with arcs around the shared centre.
		if (!started) {
			startA.x = offsetStartA.x;
			startA.y = offsetStartA.y;
			startCenter.x = seg.startX;
			startCenter.y = seg.startY;
			startB.x = offsetStartB.x;
			startB.y = offsetStartB.y;
			started = true;
			if (strict) {
				drawArc(offsetStartA, endA, endCenter);
				drawArc(endB, offsetStartB, endCenter);
			}
		} else {
			drawArc(offsetStartA, endA, endCenter);
			drawArc(endB, offsetStartB, endCenter);
		}

		endA.x = offsetEndA.x;
		endA.y = offsetEndA.y;
		endCenter.x = seg.endX;
		endCenter.y = seg.endY;
		endB.x = offsetEndB.x;
		endB.y = offsetEndB.y;
	}

	final void drawArc(Point startPt, Point endPt, Point center) {
		boolean strict = Renderer.strictMode;
		// Chords of 4 or less, sweeps of 0.1 radian or less and sweeps above pi become one
		// straight line.
		if (AffineTransform.approxHypot(startPt.x - endPt.x, startPt.y - endPt.y) > 4) {
			double a0 = Math.atan2(startPt.y - center.y, startPt.x - center.x);
			double a1 = Math.atan2(endPt.y - center.y, endPt.x - center.x);
			int flag = strict ? 0 : 1;
			while (true) {
				double base;
				double step;
				if (flag != 0) {
					if (a0 < a1) {
						flag = 0;
						continue;
					}

					double angleDiff = a0 - a1;
					base = angleDiff;
					step = 0.10000000149011612;
					if (!strict) {
						if (base > step && angleDiff <= Math.PI) {
							double radius = lineWidth / 2;
							// Pieces are arc length over 3, capped at 16: width 20 and a sweep of
							// pi/2 give (int)(10*1.5708) = 15, then 5 pieces with 4 inner points.
							int segments = (int) (radius * angleDiff) / 3;
							Point prev = new Point(startPt.x, startPt.y);
							Point nextPoint = new Point(0, 0);
							if (segments > 1) {
								if (segments > 16) {
									segments = 16;
								}

								// After wrapping a0 is not below a1, so the angle steps down from
								// a0 toward a1.
								double angleStep = -angleDiff / segments;
								double angle = a0 + angleStep;
								--segments;
								int innerFlag = strict ? 0 : 1;
								while (true) {
									if (innerFlag != 0) {
										int remaining = segments;
										segments = remaining - 1;
										if (remaining <= 0) {
											break;
										}
										innerFlag = 0;
									} else {
										nextPoint.x = (int) (radius * Math.cos(angle)) + center.x;
										nextPoint.y = (int) (radius * Math.sin(angle)) + center.y;
										drawLine(prev, nextPoint);
										prev.setLocation(nextPoint);
										angle += angleStep;
										innerFlag = 1;
									}
								}
							}

							// The last piece ends exactly at endPt so no rounding gap is left.
							drawLine(prev, endPt);
							return;
						}
						break;
					}
				} else {
					// Wrap the start angle so that it is not below the end angle
					base = a0;
					step = 6.283185307179586;
				}
				a0 = base + step;
				flag = 1;
			}
		}

		drawLine(startPt, endPt);
	}

	final void closePath() {
		if (started) {
			// An open stroke gets a round cap at each end; a closed one joins its end back to its
			// start.
			if (startCenter.x != endCenter.x || startCenter.y != endCenter.y) {
				drawArc(startA, startB, startCenter);
				drawArc(endB, endA, endCenter);
				return;
			}

			drawArc(startA, endA, endCenter);
			drawArc(endB, startB, endCenter);
		} else if (lastPoint.x != Integer.MIN_VALUE) {
			int halfWidth = lineWidth / 2;
			Point top = new Point(lastPoint.x, lastPoint.y - halfWidth);
			// lineWidth - halfWidth keeps odd widths whole: width 5 gives 2 above and 3 below, and
			// the two half arcs make a dot.
			Point bottom = new Point(lastPoint.x, lastPoint.y + lineWidth - halfWidth);
			drawArc(top, bottom, lastPoint);
			drawArc(bottom, top, lastPoint);
		}
	}

	/**
	 * Turns a segment into an edge ordered top to bottom, with direction +1 when the segment ran
	 * downward and -1 when upward; horizontal pieces add nothing.
	 */
	void drawSegment(Segment seg, boolean stroke, int count) {
		boolean strict = Renderer.strictMode;
		int ctrlX = seg.controlX;
		int ctrlY = seg.controlY;
		int startX;
		int startY;
		int endX;
		int endY;
		order: {
			if (seg.startY <= seg.endY) {
				startX = seg.startX;
				startY = seg.startY;
				endX = seg.endX;
				endY = seg.endY;
				if (!strict) {
					break order;
				}
			}
			startX = seg.endX;
			startY = seg.endY;
			endX = seg.startX;
			endY = seg.startY;
		}

		if (!seg.linear) {
			clamp: {
				// Curves whose control point leaves the vertical span are split
				if (ctrlY < startY || ctrlY > endY) {
					// A control point less than 3 units outside the span is clamped instead of
					// split.
					if (ctrlY < startY && startY - ctrlY < 3) {
						ctrlY = startY;
						if (!strict) {
							break clamp;
						}
					}

					if (ctrlY > endY && ctrlY - endY < 3) {
						ctrlY = endY;
						if (!strict) {
							break clamp;
						}
					}

					// count limits splitting to 16 levels; deeper pieces are dropped.
					if (++count <= 16) {
						// Splits where the y derivative is zero, t = (y0-cy)/(y0-2cy+y2) on the
						// 65536 scale; both terms share a sign here, so the denominator is
						// nonzero. For y0 0, cy -10, y2 20: 10/40 gives 16384.
						int dy = seg.startY - ctrlY;
						int denom = seg.startY - 2 * ctrlY + seg.endY;
						Segment head = new Segment(seg);
						Segment tail = head.split((int) (((long) dy << 16) / denom));
						drawSegment(head, stroke, count);
						drawSegment(tail, stroke, count);
						return;
					}
					return;
				}
			}

			// Curves taller than 256 units are halved so each edge stays short.
			if (endY - startY > 256) {
				if (++count <= 16) {
					Segment head = new Segment(seg);
					Segment tail = head.split(32768);
					drawSegment(head, stroke, count);
					drawSegment(tail, stroke, count);
				}
				return;
			}
		}

		if (startY == endY) {
			return;
		}

		EdgeScanStepper edge = new EdgeScanStepper();
		edge.linear = seg.linear;
		edge.controlX = ctrlX;
		edge.controlY = ctrlY;
		edge.startX = startX;
		edge.startY = startY;
		edge.endX = endX;
		edge.endY = endY;
		edge.direction = seg.startY <= seg.endY ? 1 : -1;
		if (stroke) {
			edge.mode = 2;
			edge.painter0 = lineStyle;
			if (strict) {
				edge.mode = fillEdgeMode;
				edge.painter0 = fillStyle0;
				edge.painter1 = fillStyle1;
			}
		} else {
			edge.mode = fillEdgeMode;
			edge.painter0 = fillStyle0;
			edge.painter1 = fillStyle1;
		}

		edge.nextEdge = sceneNode.edges;
		// New edges are prepended to the node's list.
		sceneNode.edges = edge;
	}

	final void drawLine(Point from, Point to) {
		if (from.y == to.y) {
			return;
		} else {
			EdgeScanStepper edge = new EdgeScanStepper();
			boolean strict;
			// The edge always runs downward; a line drawn upward is swapped and gets direction -1.
			if (from.y > to.y) {
				edge.direction = -1;
				edge.setLine(to, from);
				strict = Renderer.strictMode;
				if (strict) {
					edge.direction = 1;
					edge.setLine(from, to);
				}
			} else {
				edge.direction = 1;
				edge.setLine(from, to);
			}

			edge.mode = 2;
			edge.painter0 = lineStyle;
			edge.nextEdge = sceneNode.edges;
			sceneNode.edges = edge;
		}
	}

	void setPen(int x, int y) {
		penPoint.x = x;
		penPoint.y = y;
		// Moves are absolute in shape units, and the anchor follows through the transform.
		matrix.transform(penPoint, anchorPoint);
	}

	void lineBy(int dx, int dy) {
		currentPath.linear = true;
		// Deltas accumulate in shape units and each end is transformed anew, so rounding errors do
		// not build up along a path.
		penPoint.x += dx;
		penPoint.y += dy;
		matrix.transform(penPoint, endPoint);
		currentPath.setLine(anchorPoint, endPoint);
		anchorPoint.x = endPoint.x;
		anchorPoint.y = endPoint.y;
		flush();
	}

	void curveBy(int dx1, int dy1, int dx2, int dy2) {
		currentPath.linear = false;
		penPoint.x += dx1;
		penPoint.y += dy1;
		matrix.transform(penPoint, controlPoint);
		penPoint.x += dx2;
		penPoint.y += dy2;
		// The control point is pen plus the first delta and the end is the control plus the
		// second.
		matrix.transform(penPoint, endPoint);
		currentPath.setCurve(anchorPoint, controlPoint, endPoint);
		anchorPoint.x = endPoint.x;
		anchorPoint.y = endPoint.y;
		flush();
	}

	void flush() {
		// The same segment feeds the stroke first and then the fill.
		if (stroking) {
			strokeSegment(currentPath);
		}

		if (hasFill) {
			drawSegment(currentPath, false, 0);
		}
	}

	private GradientSpanPainter fillStyleAt(int index) {
		// Out-of-range indices give null, and index 0 does too because slot 0 is never set.
		return index >= 0 && index < fillStyles.length ? fillStyles[index] : null;
	}

	void setStyles(GradientSpanPainter primary, GradientSpanPainter secondary, boolean invert) {
		fillStyle0 = primary;
		fillStyle1 = secondary;
		// A lone second style moves into fillStyle0, so any fill has painter0 set: styles (null,
		// P) become (P, null) with mode 1.
		if (fillStyle0 == null && fillStyle1 != null) {
			fillStyle0 = fillStyle1;
			fillStyle1 = null;
		}

		fillEdgeMode = fillStyle1 == null ? (invert ? 2 : 1) : 0;
		hasFill = fillStyle0 != null;
	}

	void setLineStyle(int width, GradientSpanPainter painter) {
		// Any open stroke is capped before the style changes; a null painter leaves stroking off.
		if (stroking) {
			closePath();
		}

		boolean strict;
		if (painter != null) {
			beginStroke(width, painter);
			stroking = true;
			strict = Renderer.strictMode;
			if (!strict) {
				return;
			}
		}

		stroking = false;
	}

	// Snaps long horizontal and vertical lines to the coordinate grid for some widths
	Segment adjustForStroke(Segment seg) {
		boolean strict = Renderer.strictMode;
		if (seg.linear) {
			if (lineWidth == 4 || lineWidth == 12) {
				// The copy keeps currentPath unchanged. Widths 4 and 12 snap to 2 past a multiple
				// of 4 (13 becomes 14); width 8 snaps to the nearest multiple of 4 (13 becomes 12,
				// 14 becomes 16); only lines longer than 12 units move.
				seg = new Segment(seg);
				int dy = seg.startY - seg.endY;
				if (seg.startX == seg.endX && (dy <= 0 ? -dy : dy) > 12) {
					seg.startX = seg.endX = (seg.startX & ~3) + 2;
					if (!strict) {
						return seg;
					}
				}

				if (dy != 0) {
					return seg;
				}

				int dx = seg.startX - seg.endX;
				if ((dx <= 0 ? -dx : dx) <= 12) {
					return seg;
				}

				seg.startY = seg.endY = (seg.startY & ~3) + 2;
				if (!strict) {
					return seg;
				}
			}

			if (lineWidth == 8) {
				seg = new Segment(seg);
				int dy = seg.startY - seg.endY;
				if (seg.startX == seg.endX && (dy <= 0 ? -dy : dy) > 12) {
					seg.startX = seg.endX = seg.startX + 2 & ~3;
					if (!strict) {
						return seg;
					}
				}

				if (dy == 0) {
					int dx = seg.startX - seg.endX;
					if ((dx <= 0 ? -dx : dx) > 12) {
						seg.startY = seg.endY = seg.startY + 2 & ~3;
					}
				}
			}
		}

		return seg;
	}

	/**
	 * Allocates 50 slots on first use; when fewer than n+2 are free, grows to the larger of twice
	 * the capacity and n+2, copying the written entries.
	 */
	void ensureCapacity(int n) {
		if (records == null) {
			capacity = 50;
			writeIndex = 0;
			records = new int[capacity];
		}

		if (capacity - writeIndex < n + 2) {
			capacity = 2 * capacity < n + 2 ? n + 2 : 2 * capacity;
			int[] newCodes = new int[capacity];
			System.arraycopy(records, 0, newCodes, 0, writeIndex);
			records = newCodes;
		}

	}
}
