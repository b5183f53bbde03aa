class BitTable {
   int maxBits;
   int mask;
   char[] bitLengths;
   char[] symbols;
   char[] decodedPrefix;
   char[] decodedSuffix;
   PredictiveImageDecoder reader;

   BitTable(PredictiveImageDecoder decoder) {
      this.bitLengths = new char[32];
      this.symbols = new char[256];
      this.decodedPrefix = new char[4096];
      this.decodedSuffix = new char[4096];
      this.maxBits = 0;
      this.reader = decoder;
   }

   void releaseBuffers() {
      this.decodedPrefix = null;
      this.decodedSuffix = null;
      this.symbols = null;
      this.bitLengths = null;
   }

   // Reads the count of codes per bit length, then the symbols in code order.
   void readTable() throws Exception {
      boolean strictMode = Renderer.strictMode;
      this.maxBits = this.reader.readBits(4, 15);
      this.reader.skipBits(4);
      this.mask = (1 << this.maxBits) - 1;
      if(this.maxBits == 0) {
         this.bitLengths[0] = 1;
         if(strictMode) {
            this.bitLengths[0] = 0;
         }
      } else {
         this.bitLengths[0] = 0;
      }

      int b1count = 1;
      boolean flag = !strictMode;

      while(true) {
         if(flag) {
            if(b1count <= this.maxBits) {
               flag = false;
               continue;
            }

            int symbolIndex = 0;
            b1count = 0;
            if(!strictMode) {
               boolean flag1;
               if(strictMode) {
                  flag1 = false;
               } else {
                  flag1 = true;
               }

               int i;
               do {
                  while(flag1) {
                     if(b1count <= this.maxBits) {
                        flag1 = false;
                     } else {
                        this.buildTable();
                        return;
                     }
                  }

                  for(i = 0; i < this.bitLengths[b1count]; ++symbolIndex) {
                     this.symbols[symbolIndex] = (char)this.reader.readBits(8, 255);
                     this.reader.skipBits(8);
                     ++i;
                  }

                  ++b1count;
                  flag1 = true;
               } while(!strictMode);
            }
         } else {
            this.bitLengths[b1count] = (char)this.reader.readBits(8, 255);
            this.reader.skipBits(8);
         }

         ++b1count;
         flag = true;
      }
   }

   // Expands the canonical codes into lookup tables indexed by maxBits-wide prefixes.
   void buildTable() {
      boolean strictMode = Renderer.strictMode;
      int symbolIndex;
      if(this.maxBits == 0) {
         symbolIndex = 0;
         boolean flag1 = !strictMode;

         while(true) {
            if(flag1) {
               if(symbolIndex >= 4096) {
                  break;
               }

               flag1 = false;
            } else {
               this.decodedSuffix[symbolIndex] = 0;
               this.decodedPrefix[symbolIndex] = this.symbols[0];
               ++symbolIndex;
               flag1 = true;
            }
         }
      } else {
         char[] nextCode = new char[257];
         short[] encodedValue = new short[256];
         symbolIndex = 0;
         char bitIndex = 1;
         boolean flag = !strictMode;

         while(true) {
            int encodedVal;
            if(flag) {
               if(bitIndex <= this.maxBits) {
                  flag = false;
                  continue;
               }

               nextCode[symbolIndex] = 0;
               encodedVal = 0;
               symbolIndex = 0;
               char targetLength = nextCode[0];
               if(!strictMode) {
                  while(true) {
                     boolean flag2;
                     if(nextCode[symbolIndex] == 0) {
                        symbolIndex = 0;
                        bitIndex = 1;
                        flag2 = !strictMode;

                        while(true) {
                           while(flag2) {
                              if(bitIndex <= this.maxBits) {
                                 flag2 = false;
                              } else {
                                 return;
                              }
                           }

                           for(int validBits = 1; validBits <= this.bitLengths[bitIndex]; ++symbolIndex) {
                              int buildIndex = encodedValue[symbolIndex] << this.maxBits - bitIndex;

                              for(int amount = 1 << this.maxBits - bitIndex; amount-- != 0; ++buildIndex) {
                                 this.decodedPrefix[buildIndex] = this.symbols[symbolIndex];
                                 this.decodedSuffix[buildIndex] = (char)bitIndex;
                              }

                              ++validBits;
                           }

                           ++bitIndex;
                           flag2 = true;
                        }
                     }

                     flag2 = true;

                     while(true) {
                        if(flag2) {
                           if(nextCode[symbolIndex] != targetLength) {
                              encodedVal <<= 1;
                              if(!strictMode) {
                                 ++targetLength;
                                 break;
                              }

                              flag2 = false;
                              continue;
                           }

                           encodedValue[symbolIndex++] = (short)encodedVal;
                           flag2 = false;
                           continue;
                        }

                        ++encodedVal;
                        flag2 = true;
                     }
                  }
               }
            }

            encodedVal = 0;
            boolean flag3 = !strictMode;

            while(true) {
               if(flag3) {
                  if(encodedVal >= this.bitLengths[bitIndex]) {
                     ++bitIndex;
                     flag = true;
                     break;
                  }

                  flag3 = false;
               } else {
                  nextCode[symbolIndex++] = (char)bitIndex;
                  ++encodedVal;
                  flag3 = true;
               }
            }
         }
      }

   }

   final int decodeSymbol() throws Exception {
      return this.reader.decodeSymbol(this.decodedSuffix, this.decodedPrefix, this.maxBits, this.mask);
   }

   final int readFlag() throws Exception {
      return this.reader.readBit();
   }
}
