public class PredictiveImageDecoder extends TextureSource {

    int bitCount;
    int quantTable[] = new int[65];
    byte[] byteBuffer = new byte[2048];
    int rowStride;
    int bytesAvailable;
    int[] scaledLevels = new int[513];
    int[] remainingSteps = new int[256];
    int precision;
    int scaledLevels2Offset;
    int scaledLevelsCount;
    int[] scaledLevels2 = new int[513];
    char[][] currentPlane;
    char[][][] planes;
    int[] outputPixels;
    BitTable[] bitContexts;
    boolean isSecondPass;
    byte[] input;
    int bufferPos;
    int scaledLevelsOffset;
    char[] inputBuffer = new char[2048];
    int inputPos;
    int planeCount;
    int height;
    int blockShift;
    long bitBuffer;
    int paddedHeight;
    int width;
    int tableOffset;
    int paddedWidth;
    char[] clampTable = new char[768];
    int scaledLevels2Count;
    int[] remainingSteps2 = new int[256];
    char chromaMode;
    char colorSpace;

    final int toUnsigned(byte value) {
        int b = value;
        if (b < 0)
            b += 256;
        return b;
    }

    final char toUnsignedChar(byte value) {
        int i = value;
        if (i < 0)
            i += 256;
        return (char) i;
    }

    int fillBuffer() throws Exception {
        bufferPos = 0;
        bytesAvailable = input.length - inputPos;
        if (bytesAvailable > 2048) {
            bytesAvailable = 2048;
        }
        for (int i = 0; i < bytesAvailable; i++) {
            inputBuffer[i] = toUnsignedChar(input[inputPos++]);
        }
        return bytesAvailable;
    }

    void shiftInByte() throws Exception {
        bitBuffer = (bitBuffer << 8 & 0xffffffffL) + (
                bytesAvailable-- != 0
                        ? inputBuffer[bufferPos++]
                        : (fillBuffer() != 0 && bytesAvailable-- != 0 ? inputBuffer[bufferPos++] : 0L));
    }

    int readBits(int n, int mask) throws Exception {
        if (bitCount < n) {
            shiftInByte();
            bitCount += 8;
        }
        if (bitCount < n) {
            shiftInByte();
            bitCount += 8;
        }
        return (int) (bitBuffer >> bitCount - n & mask);
    }

    void skipBits(int n) {
        bitCount -= n;
    }

    int decodeSymbol(char lengths[], char symbols[], int n, int mask) throws Exception {
        int bc = bitCount;
        if (bc < n) {
            shiftInByte();
            bc += 8;
            if (bc < n) {
                shiftInByte();
                bc += 8;
            }
        }
        int index = (int) (bitBuffer >> bc - n & mask);
        bitCount = bc - lengths[index];
        return symbols[index];
    }

    int readBit() throws Exception {
        if (bitCount == 0) {
            bitBuffer = bytesAvailable-- != 0
                    ? inputBuffer[bufferPos++]
                    : (fillBuffer() != 0 && bytesAvailable-- != 0 ? inputBuffer[bufferPos++] : 0L);
            bitCount = 8;
        }
        return (int) (bitBuffer >> --bitCount & 1L);
    }

    private void readHeader() throws Exception {
        planeCount = toUnsigned(input[inputPos++]);
        if (planeCount != 1 && planeCount != 3) {
            throw new Exception("unsupported plane count " + planeCount);
        }
        if (planeCount == 3) {
            colorSpace = 'Y';
            chromaMode = 'B';
        } else {
            colorSpace = 'G';
            chromaMode = '0';
        }
        width = toUnsigned(input[inputPos++]) + (toUnsigned(input[inputPos++]) << 8);
        height = toUnsigned(input[inputPos++]) + (toUnsigned(input[inputPos++]) << 8);
        blockShift = toUnsigned(input[inputPos++]);
        if ((blockShift << 1) >= quantTable.length) {
            throw new Exception("unsupported block shift " + blockShift);
        }
        for (int plane = 1; plane <= blockShift << 1; plane++) {
            quantTable[plane] = toUnsigned(input[inputPos++]);
        }
        precision = toUnsigned(input[inputPos++]);
    }

    void upload(MipmapTexture texture) {
        try {
            isSecondPass = false;
            input = data;
            inputPos = dataOffset;
            readHeader();
            texture.width3 = height;
            texture.height3 = width;
            texture.allocate();
            decodePass(texture.pixels);
            if (alphaData != null) {
                // the second stream holds the alpha channel and is masked into the decoded pixels
                isSecondPass = true;
                input = alphaData;
                inputPos = alphaOffset;
                readHeader();
                if (texture.width3 == height && texture.height3 == width) {
                    decodePass(texture.pixels);
                }
            }
        } catch (Exception e) {
        }
    }

    private void decodePass(int[] pixels) {
        while (pixels != null) {
            try {
                outputPixels = pixels;
                rowStride = height;
                bitBuffer = 0L;
                bytesAvailable = 0;
                bitCount = 0;
                paddedWidth = width + (1 << blockShift) - 1 >> blockShift << blockShift;
                paddedHeight = height + (1 << blockShift + 1) - 1 >> blockShift + 1 << blockShift + 1;
                bitContexts = new BitTable[4];
                for (int context = 0; context < 4; context++) {
                    bitContexts[context] = new BitTable(this);
                }
                planes = new char[planeCount][paddedWidth][paddedHeight];
                for (int plane = 0; plane < planeCount; plane++) {
                    currentPlane = planes[plane];
                    for (int row = 0; row < paddedWidth; row++) {
                        for (int col = 0; col < paddedHeight; col++) {
                            currentPlane[row][col] = 0;
                        }
                    }
                    currentPlane = null;
                }
                for (int plane = 0; plane < planeCount; plane++) {
                    int blockLevel = plane != 0 && chromaMode != '0' ? 1 : 0;
                    int quantValue = (blockLevel != 0 ? 255 : precision);
                    decodePlane(planes[plane], paddedHeight, paddedWidth, blockShift, blockLevel, quantTable, bitContexts,
                            quantValue);
                }
                if (colorSpace == 'Y') {
                    int clampBase = initClampTable(precision);
                    convertYuvToRgb(planes, width, height, clampBase, chromaMode);
                } else {
                    copyToOutput(planes, width, height);
                }
                releaseBuffers();
                return;
            } catch (Throwable t) {
                // retry only if memory could be freed
                if (!MipmapTexture.reclaimMemory()) {
                    return;
                }
            }
        }
    }

    void releaseBuffers() {
        for (int plane = 0; plane < planeCount; plane++) {
            planes[plane] = null;
        }
        planes = null;
        for (int context = 0; context < 4; context++) {
            bitContexts[context].releaseBuffers();
            bitContexts[context] = null;
        }
        bitContexts = null;
        outputPixels = null;
        input = null;
    }

    private void decodePlane(char[][] plane, int width, int height, int blockShift, int blockLevel, int[] quantTable, BitTable[] bitContexts, int quantValue) throws Exception {
        int step = 1 << blockShift;
        bitContexts[0].readTable();
        for (int row = 0; row < height; row += step) {
            for (int col = 0; col < width; col += step) {
                char pred;
                if (col != 0) {
                    pred = plane[row][col - step];
                } else {
                    if (row != 0) {
                        pred = plane[row - step][col];
                    } else {
                        pred = 0;
                    }
                }
                int delta = pred + bitContexts[0].decodeSymbol();
                if (delta < 0) delta += 256;
                if (delta > 255) delta -= 256;
                plane[row][col] = (char) delta;
            }
        }
        initClampTable(quantValue);
        int quantIndex = 1;
        int quantLevel = blockShift;
        while (quantLevel > blockLevel) {
            decodePlaneRows(plane, width, height, quantLevel, quantTable[quantIndex], quantTable[quantIndex + 1],
                    bitContexts);
            quantLevel--;
            quantIndex += 2;
        }
    }

    int initClampTable(int maxValue) {
        tableOffset = 256;
        for (int offset = -256; offset < 0; offset++)
            clampTable[tableOffset + offset] = 0;
        int value;
        for (value = 0; value < maxValue; value++)
            clampTable[tableOffset + value] = (char) value;
        for (; value < 512; value++) {
            clampTable[tableOffset + value] = (char) maxValue;
        }
        return tableOffset;
    }

    int initScaleTables(int blockSize, int quantStep) {
        scaledLevelsOffset = 256;
        int scaledValue = blockSize + (blockSize - 1 >> 1);
        if (scaledValue != scaledLevels[scaledLevelsOffset + 1]) {
            scaledLevelsCount = 255 / blockSize + 1;
            int steps = 0;
            scaledLevels[scaledLevelsOffset + steps] = steps;
            for (steps = 1; steps <= scaledLevelsCount; steps++) {
                scaledLevels[scaledLevelsOffset + steps] = scaledValue;
                scaledLevels[scaledLevelsOffset - steps] = -scaledValue;
                scaledValue += blockSize;
            }
            for (steps = 0; steps < 256; steps++)
                remainingSteps[steps] = (255 - steps) / blockSize;
        }
        scaledLevels2Offset = 256;
        int scaledStep = quantStep + (quantStep - 1 >> 1);
        if (scaledStep == scaledLevels2[scaledLevels2Offset + 1])
            return 0;
        scaledLevels2Count = 255 / quantStep + 1;
        int steps = 0;
        scaledLevels2[scaledLevels2Offset + steps] = steps;
        for (steps = 1; steps <= scaledLevels2Count; steps++) {
            scaledLevels2[scaledLevels2Offset + steps] = scaledStep;
            scaledLevels2[scaledLevels2Offset - steps] = -scaledStep;
            scaledStep += quantStep;
        }
        for (steps = 0; steps < 256; steps++)
            remainingSteps2[steps] = (255 - steps) / quantStep;
        return 0;
    }

    // Refines one level: per cell decodes the centre, the cell above it and the cell left of it
    // from edge-directed predictions plus coded residuals.
    private void decodePlaneRows(char[][] plane, int width, int height, int quantLevel, int quantValue1, int quantValue2, BitTable[] bitContexts) throws Exception {
        for (int context = 0; context < 4; context++) {
            bitContexts[context].readTable();
        }
        int predA = 0;
        int predB = 0;
        initScaleTables(quantValue1, quantValue2);
        int threshold1 = 2 * quantValue1 + 7;
        int threshold2 = 2 * quantValue2 + 7;
        int hStep = 1 << quantLevel;
        int vStep = 1 << quantLevel;
        int hHalf = hStep >> 1;
        int vHalf = vStep >> 1;
        int hQuarter = hHalf >> 1;
        int vQuarter = vHalf >> 1;
        int maxSymbol1 = scaledLevelsCount - 8;
        int maxSymbol2 = scaledLevels2Count - 8;
        for (int row = vHalf; row < height; row += vStep) {
            char[] midRow = plane[row];
            int lowerIdx = row + vHalf;
            int quarterDownIdx = row + vQuarter;
            int quarterUpIdx = row - vQuarter;
            int upperIdx = row - vHalf;
            int prevMidIdx = row - vStep;
            if (prevMidIdx < 0) {
                prevMidIdx = 0;
            }
            int prevUpperIdx = prevMidIdx - vHalf;
            if (prevUpperIdx < 0) {
                prevUpperIdx = 0;
            }
            char[] lowerRow;
            if (lowerIdx == height) {
                lowerRow = plane[upperIdx];
            } else {
                lowerRow = plane[lowerIdx];
            }
            char[] quarterDownRow = plane[quarterDownIdx];
            char[] quarterUpRow = plane[quarterUpIdx];
            char[] upperRow = plane[upperIdx];
            char[] prevMidRow = plane[prevMidIdx];
            char[] prevUpperRow = plane[prevUpperIdx];
            int nextSkipFlag = -1;
            int nextCol = hStep;
            int prevCol = 0;
            int nextDelta = 0;
            char upperRight;
            int center = upperRight = upperRow[0];
            char lowerRight = lowerRow[0];
            int col = hHalf;
            while (col < width) {
                char upperLeft = upperRight;
                char lowerLeft = lowerRight;
                int prevCenter = center;
                if (nextCol != width) {
                    upperRight = upperRow[nextCol];
                    lowerRight = lowerRow[nextCol];
                }
                int predMode = 3;
                int prediction;
                int diff1 = upperRight - upperLeft;
                if (diff1 < 0) {
                    int diff2 = lowerRight - upperRight;
                    if (diff2 <= 0) {
                        int diff3 = lowerLeft - lowerRight;
                        if (diff3 > 0) {
                            int diff4 = upperLeft - lowerLeft;
                            if (diff4 > 0) {
                                prediction = upperRight + lowerLeft >> 1;
                            } else if (diff2 + diff4 == 0) {
                                if (row != vHalf && nextCol != width && upperLeft == prevUpperRow[prevCol] && upperRight == prevUpperRow[nextCol]) {
                                    prediction = prevMidRow[col];
                                    predMode = 2;
                                } else if (upperLeft - upperRight > 15 && row != vHalf && nextCol != width && (prevMidRow[col] == upperLeft || prevMidRow[col] == upperRight)) {
                                    predA = upperRight;
                                    predB = upperLeft;
                                    prediction = -1;
                                    predMode = 2;
                                } else {
                                    prediction = upperLeft + upperRight >> 1;
                                }
                            } else {
                                prediction = upperLeft + upperRight >> 1;
                            }
                        } else if (diff3 == 0) {
                            prediction = upperRight + lowerLeft >> 1;
                        } else {
                            prediction = upperRight + lowerRight >> 1;
                        }
                    } else {
                        int diff3 = lowerLeft - lowerRight;
                        if (diff3 > 0) {
                            if (upperLeft - lowerLeft <= 0) {
                                prediction = upperLeft + lowerRight >> 1;
                            } else {
                                prediction = lowerRight + lowerLeft >> 1;
                            }
                        } else if (upperLeft - lowerLeft <= 0) {
                            prediction = upperLeft + lowerLeft >> 1;
                        } else if (diff3 != 0) {
                            predB = upperLeft + lowerRight;
                            predA = upperRight + lowerLeft;
                            if (predB - predA <= threshold1) {
                                prediction = predB + predA + 1 >> 2;
                            } else {
                                predA >>= 1;
                                predB >>= 1;
                                prediction = -1;
                            }
                        } else {
                            prediction = lowerRight;
                        }
                    }
                } else if (diff1 != 0) {
                    int diff2 = lowerRight - upperRight;
                    if (diff2 >= 0) {
                        int diff3 = lowerLeft - lowerRight;
                        if (diff3 < 0) {
                            int diff4 = upperLeft - lowerLeft;
                            if (diff4 < 0) {
                                prediction = upperRight + lowerLeft >> 1;
                            } else if (diff2 + diff4 == 0) {
                                if (row != vHalf && nextCol != width && upperLeft == prevUpperRow[prevCol] && upperRight == prevUpperRow[nextCol]) {
                                    prediction = prevMidRow[col];
                                    predMode = 2;
                                } else if (upperRight - upperLeft > 15 && row != vHalf && nextCol != width && (prevMidRow[col] == upperLeft || prevMidRow[col] == upperRight)) {
                                    predA = upperLeft;
                                    predB = upperRight;
                                    prediction = -1;
                                    predMode = 2;
                                } else {
                                    prediction = upperLeft + upperRight >> 1;
                                }
                            } else {
                                prediction = upperLeft + upperRight >> 1;
                            }
                        } else if (diff3 == 0) {
                            prediction = upperRight + lowerLeft >> 1;
                        } else {
                            prediction = upperRight + lowerRight >> 1;
                        }
                    } else {
                        int diff3 = lowerLeft - lowerRight;
                        if (diff3 < 0) {
                            if (upperLeft - lowerLeft >= 0) {
                                prediction = upperLeft + lowerRight >> 1;
                            } else {
                                prediction = lowerRight + lowerLeft >> 1;
                            }
                        } else if (upperLeft - lowerLeft >= 0) {
                            prediction = upperLeft + lowerLeft >> 1;
                        } else if (diff3 != 0) {
                            predB = upperRight + lowerLeft;
                            predA = upperLeft + lowerRight;
                            if (predB - predA <= threshold1) {
                                prediction = predB + predA + 1 >> 2;
                            } else {
                                predB >>= 1;
                                predA >>= 1;
                                prediction = -1;
                            }
                        } else {
                            prediction = lowerRight;
                        }
                    }
                } else {
                    int diff2 = lowerRight - upperRight;
                    if (diff2 < 0) {
                        int diff3 = lowerLeft - lowerRight;
                        if (diff3 < 0) {
                            prediction = upperLeft + lowerRight >> 1;
                        } else if (diff3 != 0) {
                            if (upperLeft - lowerLeft < 0) {
                                prediction = upperLeft;
                            } else {
                                prediction = upperLeft + lowerLeft >> 1;
                            }
                        } else if (col != hHalf && lowerIdx != height && upperLeft == upperRow[prevCol - hStep] && lowerLeft == lowerRow[prevCol - hStep]) {
                            prediction = midRow[col - hStep];
                            predMode = 1;
                        } else if (upperLeft - lowerRight > 15 && col != hHalf && lowerIdx != height
                                && (midRow[col - hStep] == upperLeft || midRow[col - hStep] == lowerRight)) {
                            predA = lowerRight;
                            predB = upperLeft;
                            prediction = -1;
                            predMode = 1;
                        } else {
                            prediction = upperLeft + lowerRight >> 1;
                        }
                    } else if (diff2 != 0) {
                        int diff3 = lowerLeft - lowerRight;
                        if (diff3 > 0) {
                            prediction = upperLeft + lowerRight >> 1;
                        } else if (diff3 != 0) {
                            if (upperLeft - lowerLeft > 0) {
                                prediction = upperLeft;
                            } else {
                                prediction = upperLeft + lowerLeft >> 1;
                            }
                        } else if (col != hHalf && lowerIdx != height && upperLeft == upperRow[prevCol - hStep] && lowerLeft == lowerRow[prevCol - hStep]) {
                            prediction = midRow[col - hStep];
                            predMode = 1;
                        } else if (lowerRight - upperLeft > 15 && col != hHalf && lowerIdx != height
                                && (midRow[col - hStep] == upperLeft || midRow[col - hStep] == lowerRight)) {
                            predA = upperLeft;
                            predB = lowerRight;
                            prediction = -1;
                            predMode = 1;
                        } else {
                            prediction = upperLeft + lowerRight >> 1;
                        }
                    } else if (lowerLeft == lowerRight) {
                        if (col != hHalf && lowerIdx != height && upperLeft == upperRow[prevCol - hStep] && lowerLeft == lowerRow[prevCol - hStep]) {
                            prediction = midRow[col - hStep];
                        } else if (row != vHalf && nextCol != width && upperLeft == prevUpperRow[prevCol] && upperRight == prevUpperRow[nextCol]) {
                            prediction = prevMidRow[col];
                        } else {
                            prediction = upperLeft;
                        }
                    } else {
                        prediction = upperLeft;
                    }
                }
                // skip flags and residuals are coded in pairs of cells
                int skipFlag;
                int delta;
                if (nextSkipFlag < 0) {
                    nextSkipFlag = skipFlag = midRow[col];
                    if (skipFlag == 0) {
                        char symbol = (char) bitContexts[0].decodeSymbol();
                        if ((symbol & 0x80) != 0) {
                            skipFlag = 1;
                        }
                        if ((symbol & 8) != 0) {
                            nextSkipFlag = 1;
                        }
                        char highCode = (char) (symbol >> 4 & 7);
                        if (highCode == 4) {
                            delta = bitContexts[1].decodeSymbol();
                        } else if (highCode > 4) {
                            delta = highCode + maxSymbol1;
                        } else {
                            delta = highCode;
                        }
                        char lowCode = (char) (symbol & 7);
                        if (lowCode == 4) {
                            nextDelta = bitContexts[1].decodeSymbol();
                        } else if (lowCode > 4) {
                            nextDelta = lowCode + maxSymbol1;
                        } else {
                            nextDelta = lowCode;
                        }
                    } else {
                        delta = 0;
                        nextDelta = 0;
                    }
                } else {
                    skipFlag = nextSkipFlag;
                    nextSkipFlag = -1;
                    delta = nextDelta;
                }
                if (prediction < 0) {
                    predMode = 0;
                    if (bitContexts[0].readFlag() != 0) {
                        prediction = predB;
                    } else {
                        prediction = predA;
                    }
                }
                decode: {
                    if (delta == 0) {
                        center = prediction;
                        if (skipFlag != 0 && predMode == 3) {
                            midRow[col] = (char) center;
                            upperRow[col] = (char) (upperLeft + upperRight >> 1);
                            midRow[prevCol] = (char) (upperLeft + lowerLeft >> 1);
                            if (quantLevel > 1) {
                                quarterUpRow[col - hQuarter] = '\u0001';
                                quarterDownRow[col - hQuarter] = '\u0001';
                            }
                            break decode;
                        }
                    } else {
                        predMode = 0;
                        center = delta > remainingSteps[prediction]
                                ? clampTable[tableOffset + scaledLevels[scaledLevelsOffset + delta - scaledLevelsCount] + prediction]
                                : clampTable[tableOffset + scaledLevels[scaledLevelsOffset + delta] + prediction];
                    }
                    midRow[col] = (char) center;
                    char above;
                    if (upperIdx == 0) {
                        above = upperLeft;
                    } else {
                        above = prevMidRow[col];
                    }
                    int upperPrediction;
                    if ((predMode & 1) != 0) {
                        upperPrediction = upperLeft + upperRight >> 1;
                    } else {
                        int diff1a = above - upperLeft;
                        if (diff1a < 0) {
                            int diff2 = upperRight - above;
                            if (diff2 <= 0) {
                                int diff3 = center - upperRight;
                                if (diff3 > 0) {
                                    int diff4 = upperLeft - center;
                                    if (diff4 > 0) {
                                        upperPrediction = above + center >> 1;
                                    } else if (diff2 + diff4 == 0) {
                                        if (prevCol != 0 && upperIdx != 0 && upperLeft == prevMidRow[col - hStep] && upperRight == prevUpperRow[prevCol]) {
                                            upperPrediction = prevMidRow[prevCol];
                                            predMode = 2;
                                        } else if (upperLeft - above > 15 && prevCol != 0 && upperIdx != 0
                                                && (prevMidRow[prevCol] == upperLeft || prevMidRow[prevCol] == above)) {
                                            predA = above;
                                            predB = upperLeft;
                                            upperPrediction = -1;
                                            predMode = 2;
                                        } else {
                                            upperPrediction = upperLeft + above >> 1;
                                        }
                                    } else {
                                        upperPrediction = upperLeft + above >> 1;
                                    }
                                } else if (diff3 == 0) {
                                    upperPrediction = above + center >> 1;
                                } else {
                                    upperPrediction = above + upperRight >> 1;
                                }
                            } else {
                                int diff3 = center - upperRight;
                                if (diff3 > 0) {
                                    if (upperLeft - center <= 0) {
                                        upperPrediction = upperLeft + upperRight >> 1;
                                    } else {
                                        upperPrediction = upperRight + center >> 1;
                                    }
                                } else if (upperLeft - center <= 0) {
                                    upperPrediction = upperLeft + center >> 1;
                                } else if (diff3 != 0) {
                                    predB = upperLeft + upperRight;
                                    predA = above + center;
                                    if (predB - predA <= threshold2) {
                                        upperPrediction = predB + predA + 1 >> 2;
                                    } else {
                                        predA >>= 1;
                                        predB >>= 1;
                                        upperPrediction = -1;
                                    }
                                } else {
                                    upperPrediction = upperRight;
                                }
                            }
                        } else if (diff1a != 0) {
                            int diff2 = upperRight - above;
                            if (diff2 >= 0) {
                                int diff3 = center - upperRight;
                                if (diff3 < 0) {
                                    int diff4 = upperLeft - center;
                                    if (diff4 < 0) {
                                        upperPrediction = above + center >> 1;
                                    } else if (diff2 + diff4 == 0) {
                                        if (prevCol != 0 && upperIdx != 0 && upperLeft == prevMidRow[col - hStep] && upperRight == prevUpperRow[prevCol]) {
                                            upperPrediction = prevMidRow[prevCol];
                                            predMode = 2;
                                        } else if (above - upperLeft > 15 && prevCol != 0 && upperIdx != 0
                                                && (prevMidRow[prevCol] == upperLeft || prevMidRow[prevCol] == above)) {
                                            predA = upperLeft;
                                            predB = above;
                                            upperPrediction = -1;
                                            predMode = 2;
                                        } else {
                                            upperPrediction = upperLeft + above >> 1;
                                        }
                                    } else {
                                        upperPrediction = upperLeft + above >> 1;
                                    }
                                } else if (diff3 == 0) {
                                    upperPrediction = above + center >> 1;
                                } else {
                                    upperPrediction = above + upperRight >> 1;
                                }
                            } else {
                                int diff3 = center - upperRight;
                                if (diff3 < 0) {
                                    if (upperLeft - center >= 0) {
                                        upperPrediction = upperLeft + upperRight >> 1;
                                    } else {
                                        upperPrediction = upperRight + center >> 1;
                                    }
                                } else if (upperLeft - center >= 0) {
                                    upperPrediction = upperLeft + center >> 1;
                                } else if (diff3 != 0) {
                                    predB = above + center;
                                    predA = upperLeft + upperRight;
                                    if (predB - predA <= threshold2) {
                                        upperPrediction = predB + predA + 1 >> 2;
                                    } else {
                                        predB >>= 1;
                                        predA >>= 1;
                                        upperPrediction = -1;
                                    }
                                } else {
                                    upperPrediction = upperRight;
                                }
                            }
                        } else {
                            int diff2 = upperRight - above;
                            if (diff2 < 0) {
                                int diff3 = center - upperRight;
                                if (diff3 < 0) {
                                    upperPrediction = upperLeft + upperRight >> 1;
                                } else if (diff3 != 0) {
                                    if (upperLeft - center < 0) {
                                        upperPrediction = upperLeft;
                                    } else {
                                        upperPrediction = upperLeft + center >> 1;
                                    }
                                } else if (nextCol != width && upperIdx != 0 && upperLeft == prevUpperRow[nextCol] && center == prevMidRow[col + hStep]) {
                                    upperPrediction = prevMidRow[nextCol];
                                    predMode = 1;
                                } else if (upperLeft - upperRight > 15 && nextCol != width && upperIdx != 0
                                        && (prevMidRow[nextCol] == upperLeft || prevMidRow[nextCol] == upperRight)) {
                                    predA = upperRight;
                                    predB = upperLeft;
                                    upperPrediction = -1;
                                    predMode = 1;
                                } else {
                                    upperPrediction = upperLeft + upperRight >> 1;
                                }
                            } else if (diff2 != 0) {
                                int diff3 = center - upperRight;
                                if (diff3 > 0) {
                                    upperPrediction = upperLeft + upperRight >> 1;
                                } else if (diff3 != 0) {
                                    if (upperLeft - center > 0) {
                                        upperPrediction = upperLeft;
                                    } else {
                                        upperPrediction = upperLeft + center >> 1;
                                    }
                                } else if (nextCol != width && upperIdx != 0 && upperLeft == prevUpperRow[nextCol] && center == prevMidRow[col + hStep]) {
                                    upperPrediction = prevMidRow[nextCol];
                                    predMode = 1;
                                } else if (upperRight - upperLeft > 15 && nextCol != width && upperIdx != 0
                                        && (prevMidRow[nextCol] == upperLeft || prevMidRow[nextCol] == upperRight)) {
                                    predA = upperLeft;
                                    predB = upperRight;
                                    upperPrediction = -1;
                                    predMode = 1;
                                } else {
                                    upperPrediction = upperLeft + upperRight >> 1;
                                }
                            } else if (center == upperRight) {
                                if (nextCol != width && upperIdx != 0 && upperLeft == prevUpperRow[nextCol] && center == prevMidRow[col + hStep]) {
                                    upperPrediction = prevMidRow[nextCol];
                                } else if (prevCol != 0 && upperIdx != 0 && upperLeft == prevMidRow[col - hStep] && upperRight == prevUpperRow[prevCol]) {
                                    upperPrediction = prevMidRow[prevCol];
                                } else {
                                    upperPrediction = upperLeft;
                                }
                            } else {
                                upperPrediction = upperLeft;
                            }
                        }
                    }
                    int upperDelta;
                    int leftDelta;
                    if (skipFlag == 0) {
                        char symbol = (char) bitContexts[2].decodeSymbol();
                        if ((symbol & 0x80) != 0) {
                            quarterUpRow[col - hQuarter] = '\u0001';
                        }
                        if ((symbol & 8) != 0) {
                            quarterDownRow[col - hQuarter] = '\u0001';
                        }
                        char highCode = (char) (symbol >> 4 & 7);
                        if (highCode == 4) {
                            upperDelta = bitContexts[3].decodeSymbol();
                        } else if (highCode > 4) {
                            upperDelta = highCode + maxSymbol2;
                        } else {
                            upperDelta = highCode;
                        }
                        char lowCode = (char) (symbol & 7);
                        if (lowCode == 4) {
                            leftDelta = bitContexts[3].decodeSymbol();
                        } else if (lowCode > 4) {
                            leftDelta = lowCode + maxSymbol2;
                        } else {
                            leftDelta = lowCode;
                        }
                    } else {
                        upperDelta = 0;
                        leftDelta = 0;
                        if (quantLevel > 1) {
                            quarterUpRow[col - hQuarter] = '\u0001';
                            quarterDownRow[col - hQuarter] = '\u0001';
                        }
                    }
                    if (upperPrediction < 0) {
                        predMode = 0;
                        if (bitContexts[0].readFlag() != 0) {
                            upperPrediction = predB;
                        } else {
                            upperPrediction = predA;
                        }
                    }
                    if (upperDelta == 0) {
                        upperRow[col] = (char) upperPrediction;
                    } else {
                        upperRow[col] = upperDelta > remainingSteps2[upperPrediction]
                                ? clampTable[tableOffset + scaledLevels2[scaledLevels2Offset + upperDelta - scaledLevels2Count] + upperPrediction]
                                : clampTable[tableOffset + scaledLevels2[scaledLevels2Offset + upperDelta] + upperPrediction];
                    }
                    int leftPrediction;
                    if ((predMode & 2) != 0) {
                        leftPrediction = upperLeft + lowerLeft >> 1;
                    } else {
                        int diff1b = upperLeft - prevCenter;
                        if (diff1b < 0) {
                            int diff2 = center - upperLeft;
                            if (diff2 <= 0) {
                                int diff3 = lowerLeft - center;
                                if (diff3 > 0) {
                                    int diff4 = prevCenter - lowerLeft;
                                    if (diff4 > 0) {
                                        leftPrediction = upperLeft + lowerLeft >> 1;
                                    } else if (diff2 + diff4 == 0) {
                                        if (prevCol != 0 && upperIdx != 0 && prevCenter == upperRow[prevCol - hStep] && upperLeft == prevMidRow[col - hStep]) {
                                            leftPrediction = upperRow[col - hStep];
                                            predMode = 2;
                                        } else if (prevCenter - upperLeft > 15 && prevCol != 0 && upperIdx != 0
                                                && (upperRow[col - hStep] == prevCenter || upperRow[col - hStep] == upperLeft)) {
                                            predA = upperLeft;
                                            predB = prevCenter;
                                            leftPrediction = -1;
                                            predMode = 2;
                                        } else {
                                            leftPrediction = prevCenter + upperLeft >> 1;
                                        }
                                    } else {
                                        leftPrediction = prevCenter + upperLeft >> 1;
                                    }
                                } else if (diff3 == 0) {
                                    leftPrediction = upperLeft + lowerLeft >> 1;
                                } else {
                                    leftPrediction = upperLeft + center >> 1;
                                }
                            } else {
                                int diff3 = lowerLeft - center;
                                if (diff3 > 0) {
                                    if (prevCenter - lowerLeft <= 0) {
                                        leftPrediction = prevCenter + center >> 1;
                                    } else {
                                        leftPrediction = center + lowerLeft >> 1;
                                    }
                                } else if (prevCenter - lowerLeft <= 0) {
                                    leftPrediction = prevCenter + lowerLeft >> 1;
                                } else if (diff3 != 0) {
                                    predB = prevCenter + center;
                                    predA = upperLeft + lowerLeft;
                                    if (predB - predA <= threshold2) {
                                        leftPrediction = predB + predA + 1 >> 2;
                                    } else {
                                        predA >>= 1;
                                        predB >>= 1;
                                        leftPrediction = -1;
                                    }
                                } else {
                                    leftPrediction = center;
                                }
                            }
                        } else if (diff1b != 0) {
                            int diff2 = center - upperLeft;
                            if (diff2 >= 0) {
                                int diff3 = lowerLeft - center;
                                if (diff3 < 0) {
                                    int diff4 = prevCenter - lowerLeft;
                                    if (diff4 < 0) {
                                        leftPrediction = upperLeft + lowerLeft >> 1;
                                    } else if (diff2 + diff4 == 0) {
                                        if (prevCol != 0 && upperIdx != 0 && prevCenter == upperRow[prevCol - hStep] && upperLeft == prevMidRow[col - hStep]) {
                                            leftPrediction = upperRow[col - hStep];
                                            predMode = 2;
                                        } else if (upperLeft - prevCenter > 15 && prevCol != 0 && upperIdx != 0
                                                && (upperRow[col - hStep] == prevCenter || upperRow[col - hStep] == upperLeft)) {
                                            predA = prevCenter;
                                            predB = upperLeft;
                                            leftPrediction = -1;
                                            predMode = 2;
                                        } else {
                                            leftPrediction = prevCenter + upperLeft >> 1;
                                        }
                                    } else {
                                        leftPrediction = prevCenter + upperLeft >> 1;
                                    }
                                } else if (diff3 == 0) {
                                    leftPrediction = upperLeft + lowerLeft >> 1;
                                } else {
                                    leftPrediction = upperLeft + center >> 1;
                                }
                            } else {
                                int diff3 = lowerLeft - center;
                                if (diff3 < 0) {
                                    if (prevCenter - lowerLeft >= 0) {
                                        leftPrediction = prevCenter + center >> 1;
                                    } else {
                                        leftPrediction = center + lowerLeft >> 1;
                                    }
                                } else if (prevCenter - lowerLeft >= 0) {
                                    leftPrediction = prevCenter + lowerLeft >> 1;
                                } else if (diff3 != 0) {
                                    predB = upperLeft + lowerLeft;
                                    predA = prevCenter + center;
                                    if (predB - predA <= threshold2) {
                                        leftPrediction = predB + predA + 1 >> 2;
                                    } else {
                                        predB >>= 1;
                                        predA >>= 1;
                                        leftPrediction = -1;
                                    }
                                } else {
                                    leftPrediction = center;
                                }
                            }
                        } else {
                            int diff2 = center - upperLeft;
                            if (diff2 < 0) {
                                int diff3 = lowerLeft - center;
                                if (diff3 < 0) {
                                    leftPrediction = prevCenter + center >> 1;
                                } else if (diff3 != 0) {
                                    if (prevCenter - lowerLeft < 0) {
                                        leftPrediction = prevCenter;
                                    } else {
                                        leftPrediction = prevCenter + lowerLeft >> 1;
                                    }
                                } else if (nextCol != width && upperIdx != 0 && prevCenter == above && lowerLeft == upperRight) {
                                    leftPrediction = upperRow[col];
                                    predMode = 1;
                                } else if (prevCenter - center > 15 && nextCol != width && upperIdx != 0
                                        && (upperRow[col] == prevCenter || upperRow[col] == center)) {
                                    predA = center;
                                    predB = prevCenter;
                                    leftPrediction = -1;
                                    predMode = 1;
                                } else {
                                    leftPrediction = prevCenter + center >> 1;
                                }
                            } else if (diff2 != 0) {
                                int diff3 = lowerLeft - center;
                                if (diff3 > 0) {
                                    leftPrediction = prevCenter + center >> 1;
                                } else if (diff3 != 0) {
                                    if (prevCenter - lowerLeft > 0) {
                                        leftPrediction = prevCenter;
                                    } else {
                                        leftPrediction = prevCenter + lowerLeft >> 1;
                                    }
                                } else if (nextCol != width && upperIdx != 0 && prevCenter == above && lowerLeft == upperRight) {
                                    leftPrediction = upperRow[col];
                                    predMode = 1;
                                } else if (center - prevCenter > 15 && nextCol != width && upperIdx != 0
                                        && (upperRow[col] == prevCenter || upperRow[col] == center)) {
                                    predA = prevCenter;
                                    predB = center;
                                    leftPrediction = -1;
                                    predMode = 1;
                                } else {
                                    leftPrediction = prevCenter + center >> 1;
                                }
                            } else if (lowerLeft == center) {
                                if (nextCol != width && upperIdx != 0 && prevCenter == above && lowerLeft == upperRight) {
                                    leftPrediction = upperRow[col];
                                } else if (prevCol != 0 && upperIdx != 0 && prevCenter == upperRow[prevCol - hStep] && upperLeft == prevMidRow[col - hStep]) {
                                    leftPrediction = upperRow[col - hStep];
                                } else {
                                    leftPrediction = prevCenter;
                                }
                            } else {
                                leftPrediction = prevCenter;
                            }
                        }
                    }
                    if (leftPrediction < 0) {
                        predMode = 0;
                        if (bitContexts[0].readFlag() != 0) {
                            leftPrediction = predB;
                        } else {
                            leftPrediction = predA;
                        }
                    }
                    if (leftDelta == 0) {
                        midRow[prevCol] = (char) leftPrediction;
                    } else {
                        midRow[prevCol] = leftDelta > remainingSteps2[leftPrediction]
                                ? clampTable[tableOffset + scaledLevels2[scaledLevels2Offset + leftDelta - scaledLevels2Count] + leftPrediction]
                                : clampTable[tableOffset + scaledLevels2[scaledLevels2Offset + leftDelta] + leftPrediction];
                    }
                }
                col += hStep;
                nextCol += hStep;
                prevCol += hStep;
            }
        }
    }

    final int shiftRight(int value, int shift) {
        return value >> shift;
    }

    final int toFixedPoint(double value) {
        return (int) (value * 65536 + 0.5);
    }

    void convertYuvToRgb(char[][][] planes, int width, int height, int clampBase, char chromaMode) {
        int[] crToRed = new int[256];
        int[] cbToBlue = new int[256];
        int[] crToGreen = new int[256];
        int[] cbToGreen = new int[256];
        for (int index = 0; index <= 255; index++) {
            int level = 2 * index - 255;
            crToRed[index] = shiftRight(toFixedPoint(0.701) * level + 32768, 16);
            cbToBlue[index] = shiftRight(toFixedPoint(0.886) * level + 32768, 16);
            crToGreen[index] = -toFixedPoint(0.35707) * level;
            cbToGreen[index] = -toFixedPoint(0.17207) * level + 32768;
        }
        char red = 0;
        char green = 0;
        char blue = 0;
        if (chromaMode != '0') {
            // chroma is subsampled 2x2: spread each sample over its block
            for (int y = 0; y < width; y += 2) {
                char[] plane1 = planes[1][y];
                int plane1Idx = 0;
                char[] plane2 = planes[2][y];
                int plane2Idx = 0;
                char[] plane1Next = planes[1][y + 1];
                int plane1NextIdx = 0;
                char[] plane2Next = planes[2][y + 1];
                int plane2NextIdx = 0;
                for (int x = 0; x < height; x += 2) {
                    char chroma1Val = plane1[plane1Idx++];
                    plane1[plane1Idx++] = chroma1Val;
                    plane1Next[plane1NextIdx++] = chroma1Val;
                    plane1Next[plane1NextIdx++] = chroma1Val;
                    char chroma2Val = plane2[plane2Idx++];
                    plane2[plane2Idx++] = chroma2Val;
                    plane2Next[plane2NextIdx++] = chroma2Val;
                    plane2Next[plane2NextIdx++] = chroma2Val;
                }
            }
        }
        int outputIdx = 0;
        for (int y = 0; y < width; y++) {
            char[] plane0 = planes[0][y];
            int plane0Idx = 0;
            char[] plane1 = planes[1][y];
            int plane1Idx = 0;
            char[] plane2 = planes[2][y];
            int plane2Idx = 0;
            for (int x = 0; x < height; x++) {
                int yVal = plane0[plane0Idx++];
                int crVal = plane1[plane1Idx++];
                int cbVal = plane2[plane2Idx++];
                red = this.clampTable[clampBase + yVal + crToRed[crVal]];
                green = this.clampTable[clampBase + yVal +
                        shiftRight(cbToGreen[cbVal] + crToGreen[crVal], 16)];
                blue = this.clampTable[clampBase + yVal + cbToBlue[cbVal]];
                // snap near-grey pixels to pure grey
                if (red - green <= 2 && red - green >= 0 && blue - green <= 3 && blue - green >= 0) {
                    blue = green;
                    red = green;
                }
                if (outputIdx < this.outputPixels.length) {
                    this.outputPixels[outputIdx++] = -16777216 + (red << 16) + (green << 8) + blue;
                }
            }
            outputIdx += this.rowStride - height;
        }
    }

    private void copyToOutput(char[][][] planes, int width, int height) {
        int outputIdx = 0;
        if (isSecondPass) {
            for (int y = 0; y < width; y++) {
                char[] plane0 = planes[0][y];
                for (int x = 0; x < height; x++)
                    outputPixels[outputIdx++] &= (plane0[x] & 0xfe) << 23 | 0xffffff;
            }

        } else {
            for (int y = 0; y < width; y++) {
                char[] plane0 = planes[0][y];
                for (int x = 0; x < height; x++) {
                    outputPixels[outputIdx++] = 0xff000000 | plane0[x] * 0x10101;
                }

            }

        }
    }
}
