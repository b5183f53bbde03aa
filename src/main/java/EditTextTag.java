/*
 * Parses an editable text field definition and lays its text out as filled glyph shapes through
 * this ShapeRenderer. readDefinition reads bounds, flags and one TextFormat into format, while the
 * text and a TextFormat per character come from a TextLabel at layout time. layoutText splits the
 * text at line breaks and, with wordWrap, at spaces or after hyphens. It applies each character's
 * format through applyFormat and draws each glyph by loading its records from the font and
 * executing with a fresh painter as fill style 1. The font, size, margin, leading and color fields
 * are a working copy overwritten by applyFormat, so layoutText and findWordBreak follow whatever
 * format was applied last.
 */
import java.util.StringTokenizer;

/**
 * Editable text field: readDefinition parses the definition into format, and layoutText draws each glyph
 * as a filled shape through this renderer.
 */
class EditTextTag extends ShapeRenderer
{
	/**
	 * The one TextFormat read from the definition; readDefinition writes into its fields and never
	 * replaces it.
	 */
	TextFormat format;
	boolean wordWrap;
	boolean multiline;
	String variableName;
	String initialText;
	/**
	 * Set per token in layoutText from currentFormat.align: 1 right-aligns, 2 centres, and any
	 * other value leaves lines at the left edge.
	 */
	int alignment;
	/**
	 * Working copies of the current format's values, which both layout methods read instead of
	 * format.
	 */
	int textColor;
	FontTable font;
	int leading;
	int fontSize;
	int leftMargin;
	int rightMargin;
	/**
	 * Compared by reference, so a run of characters sharing one TextFormat object is applied only
	 * once.
	 */
	TextFormat currentFormat;

	EditTextTag() {
		super(3);
		this.variableName = "";
		this.initialText = "";
		this.textColor = -65281;
		this.type = 7;
		this.wordWrap = false;
		this.inverted = true;
		// Slot 1 is replaced with a new painter for every glyph layoutText draws.
		this.fillStyles = new GradientSpanPainter[2];
		this.lineStyles = new GradientSpanPainter[1];
		this.lineWidths = new int[1];
		this.format = new TextFormat();
	}

	int readDefinition(final Reader reader) {
		final boolean strict = Renderer.strictMode;
		this.characterId = reader.readU16();
		this.shapeBounds = reader.readRect();
		// Flag bits used here: 0x1 font, 0x2 max length, 0x4 color, 0x20 multiline, 0x40 word
		// wrap, 0x80 initial text, 0x2000 layout. The optional fields that follow are read in the
		// order font, color, max length, layout.
		final int flags = reader.readU16();
		final boolean hasFont = (flags & 0x1) != 0x0;
		final boolean hasMaxLength = (flags & 0x2) != 0x0;
		final boolean hasTextColor = (flags & 0x4) != 0x0;
		this.wordWrap = ((flags & 0x40) != 0x0);
		this.multiline = ((flags & 0x20) != 0x0);
		final boolean hasText = (flags & 0x80) != 0x0;
		final boolean hasLayout = (flags & 0x2000) != 0x0;
		if (hasFont) {
			final int fontId = reader.readU16();
			// The dictionary entry is cast to FontTable, so an id naming another kind of entry
			// throws ClassCastException.
			this.format.font = (FontTable)reader.dictionary.getEntry(fontId);
			this.format.fontSize = reader.readU16();
		}
		if (hasTextColor) {
			this.format.color = reader.readColor(3);
		}
		if (hasMaxLength) {
			// The maximum length is read only to move past it and is not kept.
			reader.readU16();
		}
		layout: {
			if (hasLayout) {
				this.format.align = reader.readU8();
				this.format.leftMargin = reader.readS16();
				this.format.rightMargin = reader.readS16();
				// The value between the right margin and the leading is skipped.
				reader.readS16();
				this.format.leading = reader.readS16();
				if (!strict) {
					break layout;
				}
			}
			if (hasFont) {
				// Without a layout block, leading comes from the font, e.g. leading 2048 at size
				// 240 gives 2048*240 >> 10 = 480.
				this.format.leading = this.format.font.leading * this.format.fontSize >> 10;
			}
		}
		// Version 6 and later read the name as UTF-8; earlier versions use readString.
		if (reader.version >= 6) {
			this.variableName = reader.readUtf8String();
			if (strict) {
				this.variableName = reader.readString();
			}
		}
		else {
			this.variableName = reader.readString();
		}
		// Reset so that a definition without the 0x80 flag has empty initial text.
		this.initialText = "";
		// The always-present first string is the bound variable's name, which TextLabel and
		// PropertyBinding read; the 0x80 flag gates the initial text that follows it.
		if (hasText) {
			if (reader.version >= 6) {
				this.initialText = reader.readUtf8String();
				if (strict) {
					this.initialText = reader.readString();
				}
			}
			else {
				this.initialText = reader.readString();
			}
		}
		return this.characterId;
	}

	void placeOn(final Canvas canvas, final Sprite sprite, final int frame) {
		canvas.placeEditText(this, sprite.label, sprite.sortKey, sprite, frame);
	}

	/**
	 * Draws the label's text line by line from the baseline downward, with formats indexed by
	 * character position. Comments here follow the path taken when strictMode is false.
	 */
	void layoutText(final TextLabel textLabel) {
		final boolean strict = Renderer.strictMode;
		if (textLabel.length == 0) {
			return;
		}
		final String text = textLabel.lastText;
		final TextFormat[] formats = textLabel.formats;
		// Computed once per call; each glyph's placement transform is multiplied with it at draw
		// time.
		final AffineTransform labelTransform = AffineTransform.multiply(new AffineTransform(), textLabel.finalTransform);
		// Each glyph painter takes the next priority from this base, so glyphs of label key 3 get
		// 196608, 196609 and so on.
		int priority = textLabel.key << 16;
		String lineBreak = "\n";
		String strayBreak = "\r";
		// Lines split on LF when the text holds any, and otherwise on CR; the other character is
		// then stripped from token ends.
		if (text.indexOf(lineBreak) == -1) {
			lineBreak = strayBreak;
			strayBreak = "\n";
		}
		int atLineStart = 1;
		final AffineTransform glyphTransform = new AffineTransform();
		this.applyFormat(textLabel.formats[0]);
		// The glyph scale is fontSize << 6, so size 240 gives 15360.
		glyphTransform.m00 = glyphTransform.m11 = this.fontSize << 6;
		int consumed = 0;
		int tokenPos = 0;
		// Returning delimiters as tokens lets a lone break token stand for an empty line.
		final StringTokenizer tokenizer = new StringTokenizer(text, lineBreak, true);
		// Lines start 40 past xMin plus the left margin, and the wrap limit sits 40 inside xMax
		// minus the right margin.
		final int leftEdge = this.shapeBounds.xMin + this.leftMargin + 40;
		// Adding 512 before >> 10 rounds to nearest, e.g. ascent 900 at size 240 gives 216512 >> 10
		// = 211.
		int baseline = this.shapeBounds.yMin + (this.font.ascent * this.fontSize + 512 >> 10) + 40;
		if (this.fontSize < 360) {
			// round to a multiple of 20
			baseline = (baseline + 10) / 20 * 20;
		}
		tokens: while (true) {
			int charIndex;
			String token;
			try {
				charIndex = tokenPos;
				if (charIndex < textLabel.length) {
					// The format of the token's first character is applied before the token is
					// laid out.
					final TextFormat nextFormat = formats[charIndex];
					if (nextFormat != this.currentFormat) {
						this.applyFormat(nextFormat);
					}
				}
				// nextToken throws once the tokens run out, which is how the outer loop ends.
				token = tokenizer.nextToken();
				tokenPos += token.length();
			}
			catch (Exception e) {
				return;
			}
			while (true) {
				try {
					int stripping;
					if (strict) {
						stripping = 0;
					}
					else {
						stripping = 1;
					}
					while (true) {
						String trimmed;
						if (stripping != 0) {
							// Trailing stray break characters are removed one at a time, so ab
							// followed by CR becomes ab when lines split on LF.
							if (token.endsWith(strayBreak)) {
								stripping = 0;
								continue;
							}
							trimmed = token;
							if (!strict) {
								paragraph: {
									if (trimmed.length() != 0) {
										// an empty line right after a line break is skipped once
										if (token.length() == 1 && token.charAt(0) == lineBreak.charAt(0) && atLineStart == 0) {
											// A break that ends a line of text only resets
											// atLineStart, because that line has already moved the
											// baseline. A second break in a row is laid out as a
											// blank line.
											atLineStart = 1;
											if (!strict) {
												break paragraph;
											}
										}
										String remainder = token;
										// The alignment is read once per token, so a format change
										// inside a wrapped paragraph takes effect only from the
										// next token.
										this.alignment = this.currentFormat.align;
										lines: while (true) {
											token = remainder;
											int lineLength = token.length();
											if (lineLength == 0) {
												atLineStart = 0;
											}
											// Widths add from leftEdge. A character past the glyph
											// table counts as a space, and the first character
											// that pushes the width past the limit is the overflow
											// point.
											if (this.wordWrap) {
												int lineWidth = leftEdge;
												int pos = 0;
												int scanning;
												if (strict) {
													scanning = 0;
												}
												else {
													scanning = 1;
												}
												measureLine: while (true) {
													int current = 0;
													int overflow;
													if (scanning != 0) {
														if (pos < lineLength) {
															scanning = 0;
															continue;
														}
														overflow = 1;
													}
													else {
														current = token.charAt(pos);
														overflow = 0;
													}
													while (true) {
														if (overflow == 0) {
															int code = current;
															if (code >= this.font.codeToGlyph.length) {
																code = 32;
															}
															final int glyphIndex = this.font.codeToGlyph[code];
															if (glyphIndex > -1) {
																lineWidth += this.font.advances[glyphIndex] * this.fontSize >> 10;
															}
															if (lineWidth > this.shapeBounds.xMax - this.rightMargin - 40) {
																overflow = 1;
																continue;
															}
															pos++;
															scanning = 1;
															break;
														}
														// pos is the overflow index. When pos equals
														// lineLength the whole token fits, so it is one line
														// with no remainder.
														current = pos;
														if (!strict) {
															if (current < lineLength) {
																// step back to a space or to the char after a hyphen
																int breakAt = pos - 1;
																int stepping;
																if (strict) {
																	stepping = 0;
																}
																else {
																	stepping = 1;
																}
																findBreak: while (true) {
																	int previous = 0;
																	int target = 0;
																	int found;
																	if (stepping != 0) {
																		if (breakAt >= 0) {
																			stepping = 0;
																			continue;
																		}
																		found = 1;
																	}
																	else {
																		previous = token.charAt(breakAt);
																		target = 32;
																		found = 0;
																	}
																	while (true) {
																		if (found != 0) {
																			previous = breakAt;
																			target = -1;
																			if (!strict) {
																				if (previous == target) {
																					// No space or hyphen before the overflow, so the
																					// line breaks hard at the overflowing character,
																					// and keeps at least one.
																					breakAt = Math.max(pos, 1);
																				}
																				// A one-character token gets no remainder, even when
																				// it overflows.
																				if (lineLength > 1) {
																					// For hello world overflowing at index 8, the break
																					// is the space at 5. The line becomes hello, and the
																					// remainder becomes world once its leading space is
																					// skipped and counted in consumed.
																					remainder = token.substring(breakAt, lineLength);
																					int skipping;
																					if (strict) {
																						skipping = 0;
																					}
																					else {
																						skipping = 1;
																					}
																					while (true) {
																						if (skipping != 0) {
																							if (!remainder.startsWith(" ")) {
																								break;
																							}
																							skipping = 0;
																						}
																						else {
																							remainder = remainder.substring(1, remainder.length());
																							consumed++;
																							skipping = 1;
																						}
																					}
																				}
																				else {
																					remainder = null;
																				}
																				token = token.substring(0, breakAt);
																				lineLength = token.length();
																				if (strict) {
																					break findBreak;
																				}
																				break measureLine;
																			}
																			found = 0;
																		}
																		else {
																			if (previous != target && (breakAt - 1 < 0 || token.charAt(breakAt - 1) != '-')) {
																				breakAt--;
																				stepping = 1;
																				break;
																			}
																			found = 1;
																		}
																	}
																}
															}
															remainder = null;
															break measureLine;
														}
														overflow = 0;
													}
												}
											}
											else {
												remainder = null;
											}
											// consumed counts the characters of each laid-out line
											// plus skipped spaces, and is used to find the format
											// for the next line.
											consumed += token.length();
											glyphTransform.translateX = leftEdge;
											// Alignment needs advance widths, so without font
											// layout data every line starts at leftEdge.
											if (this.font.hasLayout != 0 && this.font.advances != null && (this.alignment == 1 || this.alignment == 2)) {
												int textWidth = 0;
												String visible = token;
												int trimming;
												if (strict) {
													trimming = 0;
												}
												else {
													trimming = 1;
												}
												while (true) {
													if (trimming != 0) {
														// Trailing spaces are dropped before measuring so
														// they do not shift right-aligned or centred text.
														if (!visible.endsWith(" ")) {
															int index = 0;
															int measuring;
															if (strict) {
																measuring = 0;
															}
															else {
																measuring = 1;
															}
															while (true) {
																int value;
																if (measuring != 0) {
																	if (index < visible.length()) {
																		measuring = 0;
																		continue;
																	}
																	value = this.alignment;
																	if (!strict) {
																		if (value == 1) {
																			// Right-aligned text ends at the same inset from
																			// xMax that the wrap limit uses.
																			glyphTransform.translateX = this.shapeBounds.xMax - textWidth - this.rightMargin - 40;
																			if (!strict) {
																				break;
																			}
																		}
																		if (this.alignment == 2) {
																			// Centring ignores the margins: bounds 0 to 2000 and
																			// text width 600 give 2000 - (2600 >> 1) = 700, so
																			// the text spans 700 to 1300.
																			glyphTransform.translateX = this.shapeBounds.xMax - (this.shapeBounds.xMax - this.shapeBounds.xMin + textWidth >> 1);
																		}
																		break;
																	}
																}
																else {
																	value = visible.charAt(index);
																}
																int code = value;
																if (code >= this.font.codeToGlyph.length) {
																	code = 32;
																}
																// LF is measured as a space, matching how it is
																// drawn.
																if (code == 10) {
																	code = 32;
																}
																final int glyphIndex = this.font.codeToGlyph[code];
																if (glyphIndex != -1) {
																	textWidth += this.font.advances[glyphIndex] * this.fontSize >> 10;
																}
																index++;
																measuring = 1;
															}
															break;
														}
														trimming = 0;
														continue;
													}
													visible = visible.substring(0, visible.length() - 1);
													trimming = 1;
												}
											}
											glyphTransform.translateY = baseline;
											int glyphPos = 0;
											int advancing;
											if (strict) {
												advancing = 0;
											}
											else {
												advancing = 1;
											}
											while (true) {
												int probe;
												int bound;
												advance: {
													lineEnd: {
														if (advancing == 0) {
															// Reset before each glyph because an applyFormat
															// after the previous glyph may have changed
															// fontSize.
															glyphTransform.m00 = glyphTransform.m11 = this.fontSize << 6;
															if (this.font.hasLayout != 0 && this.font.advances != null) {
																char current = token.charAt(glyphPos);
																if (current >= this.font.codeToGlyph.length) {
																	current = ' ';
																}
																if (current == '\n') {
																	current = ' ';
																	if (strict) {
																		atLineStart = 0;
																	}
																}
																else {
																	// Any drawn character other than LF marks the line
																	// as holding text, so the next break token only ends
																	// it.
																	atLineStart = 0;
																}
																final int glyphIndex = this.font.codeToGlyph[current];
																if (glyphIndex != -1) {
																	final int nextX = glyphTransform.translateX + (this.font.advances[glyphIndex] * this.fontSize >> 10);
																	// A glyph passing shapeBounds.xMax ends the line and
																	// the rest is clipped; this limit ignores the right
																	// margin.
																	if (nextX > this.shapeBounds.xMax) {
																		break lineEnd;
																	}
																	// Each glyph gets its own painter and therefore its
																	// own priority. The sink, when set, receives every
																	// painter before the glyph is filled with it as fill
																	// style 1.
																	final GradientSpanPainter painter = new GradientSpanPainter(this.textColor);
																	painter.priority = priority++;
																	if (textLabel.sink != null) {
																		textLabel.sink.accept(painter);
																	}
																	this.fillStyles[1] = painter;
																	this.records = this.font.getGlyphRecords(glyphIndex, this);
																	// The glyph's records and combined transform are
																	// loaded into this ShapeRenderer and executed, so
																	// drawing reuses this object's state one glyph at a
																	// time.
																	this.reset(textLabel, AffineTransform.multiply(glyphTransform, labelTransform));
																	this.execute();
																	glyphTransform.translateX = nextX;
																}
															}
															// charIndex advances for every character, drawn or
															// not, and the format at the new index is applied
															// before the next glyph.
															charIndex++;
															probe = charIndex;
															bound = textLabel.length;
															break advance;
														}
														if (glyphPos < lineLength) {
															advancing = 0;
															continue;
														}
													}
													// Example: ascent+descent 1100 at size 240 gives 257,
													// and leading 40 makes 297, rounded to 300 below
													// size 360.
													int lineHeight = ((this.font.ascent + this.font.descent) * this.fontSize >> 10) + this.leading;
													// The line height uses the format in force after the
													// line's last character, which is the following
													// character's format.
													probe = this.fontSize;
													bound = 360;
													if (!strict) {
														if (probe < bound) {
															lineHeight = (lineHeight + 10) / 20 * 20;
														}
														baseline += lineHeight;
														// Past yMax, a single-line field stops laying out
														// the current token, while a multiline field keeps
														// going below the bounds.
														if (baseline > this.shapeBounds.yMax && !this.multiline) {
															break lines;
														}
														// The next wrapped line starts with the format at
														// position consumed.
														charIndex = consumed;
														if (charIndex < textLabel.length) {
															final TextFormat lineFormat = formats[charIndex];
															if (lineFormat != this.currentFormat) {
																this.applyFormat(lineFormat);
															}
														}
														if (remainder == null) {
															break lines;
														}
														break;
													}
												}
												if (probe < bound) {
													final TextFormat glyphFormat = formats[charIndex];
													if (glyphFormat != this.currentFormat) {
														this.applyFormat(glyphFormat);
													}
												}
												glyphPos++;
												advancing = 1;
											}
										}
									}
								}
								if (!tokenizer.hasMoreTokens()) {
									break;
								}
								continue tokens;
							}
						}
						else {
							trimmed = token.substring(0, token.length() - 1);
						}
						token = trimmed;
						stripping = 1;
					}
				}
				catch (Exception e) {
					// With strictMode off, any exception while laying out a token ends layoutText
					// and keeps the glyphs drawn so far. A null font or an index past a table are
					// examples.
					break;
				}
				if (!strict) {
					return;
				}
			}
			return;
		}
	}

	/**
	 * Returns where the line from start ends. That is text.length() when the rest fits, or the
	 * index just past a CR or LF. On overflow it is a space index or the index after a hyphen, or
	 * else the overflowing index (past start). An all-space rest returns text.length().
	 */
	int findWordBreak(String text, int start) {
		final boolean strict = Renderer.strictMode;
		int pos;
		int textLength;
		// skip leading spaces
		while (true) {
			// Leading spaces are skipped first, so calling again from a returned space index
			// starts at the next word.
			if (start < text.length() && text.charAt(start) == ' ') {
				pos = start;
				textLength = text.length();
				if (strict) {
					break;
				}
				if (pos < textLength) {
					start++;
					continue;
				}
			}
			pos = start;
			textLength = text.length();
			break;
		}
		if (pos >= textLength) {
			return text.length();
		}
		// Measures with the font, size and margins last set by applyFormat. Before any applyFormat
		// the font field is null, and the glyph lookup throws NullPointerException.
		int lineWidth = this.shapeBounds.xMin + this.leftMargin + 40;
		int index = start;
		final int end = text.length();
		int scanning;
		if (strict) {
			scanning = 0;
		}
		else {
			scanning = 1;
		}
		while (true) {
			int current = 0;
			int code = 0;
			int limit = 0;
			int overflow;
			if (scanning != 0) {
				if (index < end) {
					scanning = 0;
					continue;
				}
				overflow = 1;
			}
			else {
				current = text.charAt(index);
				code = current;
				// A code at or past the glyph table length is measured as a space.
				limit = this.font.codeToGlyph.length;
				overflow = 0;
			}
			while (true) {
				if (overflow != 0) {
					current = index;
					code = index;
					limit = end;
					if (!strict) {
						if (code < limit) {
							// step back to a space or to the char after a hyphen
							current = index - 1;
							int stepping;
							if (strict) {
								stepping = 0;
							}
							else {
								stepping = 1;
							}
							while (true) {
								int previous = 0;
								int target = 0;
								int found;
								if (stepping != 0) {
									if (current >= start) {
										stepping = 0;
										continue;
									}
									found = 1;
								}
								else {
									previous = text.charAt(current);
									target = 32;
									found = 0;
								}
								while (true) {
									if (found != 0) {
										previous = current;
										target = start - 1;
										if (!strict) {
											if (previous == target) {
												// a hard break keeps at least one character on the line
												current = Math.max(index, start + 1);
											}
											return current;
										}
										found = 0;
									}
									else {
										// For ab cd overflowing at index 4, the scan moves from 3
										// to the space at 2 and returns 2.
										if (previous != target && (current - 1 < start || text.charAt(current - 1) != '-')) {
											current--;
											stepping = 1;
											break;
										}
										found = 1;
									}
								}
							}
						}
						return current;
					}
					overflow = 0;
					continue;
				}
				if (code >= limit) {
					current = 32;
				}
				if (current == 13 || current == 10) {
					return index + 1;
				}
				final int glyphIndex = this.font.codeToGlyph[current];
				if (glyphIndex > -1) {
					lineWidth += this.font.advances[glyphIndex] * this.fontSize >> 10;
				}
				if (lineWidth <= this.shapeBounds.xMax - this.rightMargin - 40) {
					break;
				}
				overflow = 1;
			}
			index++;
			scanning = 1;
		}
	}

	/**
	 * Copies every per-format value both layout methods read, except the alignment, which
	 * layoutText takes from currentFormat.align itself.
	 */
	void applyFormat(final TextFormat currentFormat) {
		this.textColor = currentFormat.color;
		this.fontSize = currentFormat.fontSize;
		this.font = currentFormat.font;
		this.leading = currentFormat.leading;
		this.leftMargin = currentFormat.leftMargin;
		this.rightMargin = currentFormat.rightMargin;
		this.currentFormat = currentFormat;
	}
}
