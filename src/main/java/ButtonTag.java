/**
 * Button definition: state records become Sprite children over frames 0..2, hit-test records go to
 * hitAreaDefinition, and condition handlers go to handlers by slot.
 */
public class ButtonTag extends Renderer
{
	/**
	 * Bit 0 of the byte read right after the character id.
	 */
	boolean trackAsMenu;
	/**
	 * One-frame definition that collects a sprite for each button record carrying the hit-test
	 * flag 0x8; placeOn builds the button's hit-area clip from it.
	 */
	Renderer hitAreaDefinition;
	/**
	 * Indexed by slot. readDefinition fills slots 10 to 16 from condition bits 0 to 8, and a slot
	 * left null makes dispatch only change the frame.
	 */
	JavaBridgeFunction[] handlers;

	ButtonTag()
	{
		this.type = 4;
		this.trackAsMenu = false;
		// The three frames get the labels _up, _over and _down at 0, 1 and 2, which are the state
		// numbers dispatch enters.
		this.allocate(3);
		this.register(0, "_up");
		this.register(1, "_over");
		this.register(2, "_down");
		this.hitAreaDefinition = new Renderer();
		this.hitAreaDefinition.allocate(1);
		this.handlers = new JavaBridgeFunction[19];
	}

	/**
	 * A placed button is a stopped clip on its _up frame; its hit area is a clip of its own under
	 * it that is hit-tested but never drawn.
	 */
	void placeOn(Canvas canvas, Sprite sprite, int index) {
		Canvas button = canvas.placeClip(this, sprite, index);
		button.playing = false;
		// The hit-area clip takes the button as its parent and is handed the button's node list.
		// hitAreaDefinition has a single frame, so frame 0 is the only frame to enter.
		button.hitArea = new Canvas(canvas.owner, hitAreaDefinition, button, null, button.nodes, 0, null, 0);
		button.hitArea.enterFrame(0);
	}

	/** Shows a state frame (0 _up, 1 _over, 2 _down) and runs the handler in slot with the holding clip as this. */
	void dispatch(Canvas button, int state, int slot) {
		button.enterFrame(state);
		if (handlers[slot] != null) {
			handlers[slot].callMethod(button.parentClip, null);
		}
	}

	/**
	 * Reads the id, the menu flag and the offset to the condition actions. Then it reads button
	 * records until a zero flags byte, and the condition action records only when that offset is
	 * non-zero. Returns the character id.
	 */
	int readDefinition(final Reader reader) {
		final boolean strict = Renderer.strictMode;
		this.characterId = reader.readU16();
		this.trackAsMenu = (reader.readU8() & 0x1) != 0;
		final int actionOffset = reader.readU16();
		int recordFlags;
		while ((recordFlags = reader.readU8()) != 0) {
			final int characterId = reader.readU16();
			final int depth = reader.readU16();
			AffineTransform matrix = reader.readMatrix();
			ColorTransform colorTransform = new ColorTransform();
			reader.readColorTransform(colorTransform);
			// The low three flag bits are the up, over and down states. With strictMode off they
			// map to frames: 1 gives 0..0, 2 gives 1..1, 3 gives 0..1, 4 gives 2..2, 6 gives 1..2
			// and 7 keeps 0..2, while 0 adds no state sprite.
			final int states = recordFlags & 0x7;
			int firstFrame = 0;
			int lastFrame = 2;
			int current = states;
			while (true) {
				// frame range covered by the up/over/down state bits
				stateRange: {
					if (current == 1) {
						lastFrame = 0;
						if (!strict) {
							break stateRange;
						}
					}
					if (states == 2) {
						firstFrame = 1;
						lastFrame = 1;
						if (!strict) {
							break stateRange;
						}
					}
					if (states == 3) {
						lastFrame = 1;
						if (!strict) {
							break stateRange;
						}
					}
					if (states == 4) {
						firstFrame = 2;
						if (!strict) {
							break stateRange;
						}
					}
					if (states == 5) {
						// Up plus down are not adjacent frames, so a separate sprite with its own
						// transform copies covers frame 0, and the main sprite covers frame 2.
						final AffineTransform upMatrix = new AffineTransform(matrix);
						final ColorTransform upColorTransform = new ColorTransform(colorTransform);
						this.appendNode(new Sprite(0, 0, characterId, depth, upMatrix, upColorTransform, -1, "", -1, null));
						firstFrame = 2;
						if (!strict) {
							break stateRange;
						}
					}
					if (states == 6) {
						firstFrame = 1;
					}
				}
				if (states != 0) {
					this.appendNode(new Sprite(firstFrame, lastFrame, characterId, depth, matrix, colorTransform, -1, "", -1, null));
				}
				// hit-test state goes into the action list
				if ((recordFlags & 0x8) == 0) {
					break;
				}
				current = states;
				if (!strict) {
					// With strictMode off, a record flagged for hit-testing gets a frame-0 sprite
					// in hitAreaDefinition. When a state sprite was already added, the transforms
					// are copied first so the two sprites do not hold the same objects.
					if (current != 0) {
						matrix = new AffineTransform(matrix);
						colorTransform = new ColorTransform(colorTransform);
					}
					final Sprite hitArea = new Sprite(0, 0, characterId, depth, matrix, colorTransform, -1, "", -1, null);
					this.hitAreaDefinition.appendNode(hitArea);
					break;
				}
			}
		}
		if (actionOffset != 0) {
			actions: while (true) {
				final int nextOffset = reader.readU16();
				// The offset counts from the start of its own two bytes, which readU16 has already
				// passed, hence the minus 2. An offset of 0 marks the last record, which runs to
				// the end of the tag.
				int actionEnd = reader.pos + nextOffset - 2;
				if (nextOffset == 0) {
					actionEnd = reader.tagEnd;
				}
				final int conditions = reader.readU16();
				final ActionInterpreter interpreter = new ActionInterpreter(reader.data, reader.dictionary);
				// The handler's code spans from just after the condition word to actionEnd, and
				// the same handler object goes to every slot whose bit is set.
				final JavaBridgeFunction handler = new JavaBridgeFunction(interpreter, reader.pos, actionEnd, null, 4, 0, null, null, 0);
				int bit = 0;
				int checkBound;
				if (strict) {
					checkBound = 0;
				}
				else {
					checkBound = 1;
				}
				// With strictMode off, bits 0 to 15 are tested in turn, and only set bits 0 to 8
				// store the handler. After bit 15, reader.pos jumps to actionEnd, and reading
				// stops after the record whose offset was 0.
				while (true) {
					int test;
					if (checkBound != 0) {
						if (bit < 16) {
							checkBound = 0;
							continue;
						}
						reader.pos = actionEnd;
						test = nextOffset;
						if (!strict) {
							if (test == 0) {
								break actions;
							}
							break;
						}
					}
					else {
						test = conditions & 1 << bit;
					}
					if (test != 0 && bit <= 8) {
						int slot = 0;
						// condition bit to handler slot
						mapping: {
							// Bits 4 and 8 share slot 16 and bits 5 and 7 share slot 15, so a
							// later record with either bit overwrites the handler in that slot.
							if (bit == 0) {
								slot = 13;
								if (!strict) {
									break mapping;
								}
							}
							if (bit == 1) {
								slot = 14;
								if (!strict) {
									break mapping;
								}
							}
							if (bit == 2) {
								slot = 10;
								if (!strict) {
									break mapping;
								}
							}
							if (bit == 3) {
								slot = 11;
								if (!strict) {
									break mapping;
								}
							}
							if (bit == 4) {
								slot = 16;
								if (!strict) {
									break mapping;
								}
							}
							if (bit == 5) {
								slot = 15;
								if (!strict) {
									break mapping;
								}
							}
							if (bit == 6) {
								slot = 12;
								if (!strict) {
									break mapping;
								}
							}
							if (bit == 7) {
								slot = 15;
								if (!strict) {
									break mapping;
								}
							}
							if (bit == 8) {
								slot = 16;
							}
						}
						this.handlers[slot] = handler;
					}
					bit++;
					checkBound = 1;
				}
			}
		}
		// syncProgress runs only after every record has been appended to this definition and to
		// hitAreaDefinition.
		this.syncProgress();
		this.hitAreaDefinition.syncProgress();
		this.hitAreaDefinition.dictionary = reader.dictionary;
		return this.characterId;
	}
}
