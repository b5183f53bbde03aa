/**
 * Decodes a canonical prefix-code table from the bit reader and turns it into flat lookup arrays,
 * so a symbol can be decoded with one indexed read. readTable reads the largest code length, the
 * number of codes per length and then the symbols in code order, and calls buildTable itself.
 * buildTable gives consecutive codes to the symbols of each length and spreads each code over
 * every maxBits-wide prefix it begins. decodeSymbol passes those arrays, maxBits and mask to the
 * reader, so readTable must run first. releaseBuffers drops every array that readTable and
 * buildTable write, so it belongs after the last table is read.
 */
class BitTable {
   int maxBits;
   int mask;
   /**
    * Number of codes of each bit length, indexed by length; slot 0 is non-zero only for the
    * single-symbol table built when maxBits is 0.
    */
   char[] lengthCounts;
   char[] symbols;
   /**
    * lookupSymbols and lookupLengths hold 4096 entries each, one per 12-bit prefix; entry i gives
    * the symbol whose code begins the maxBits-bit value i and the true length of that code.
    */
   char[] lookupSymbols;
   char[] lookupLengths;
   PredictiveImageDecoder reader;

   BitTable(PredictiveImageDecoder decoder) {
      this.lengthCounts = new char[32];
      this.symbols = new char[256];
      this.lookupSymbols = new char[4096];
      this.lookupLengths = new char[4096];
      this.maxBits = 0;
      this.reader = decoder;
   }

   void releaseBuffers() {
      this.lookupSymbols = null;
      this.lookupLengths = null;
      this.symbols = null;
      this.lengthCounts = null;
   }

   // Reads the count of codes per bit length, then the symbols in code order.
   void readTable() throws Exception {
      boolean strictMode = Renderer.strictMode;
      this.maxBits = this.reader.readBits(4, 15);
      this.reader.skipBits(4);
      // mask keeps the low maxBits bits, e.g. maxBits 3 gives mask 7.
      this.mask = (1 << this.maxBits) - 1;
      // A zero maxBits means a one-symbol table, and a count of 1 in slot 0 makes the symbol pass
      // below read exactly that one symbol. Slot 0 is set to 0 otherwise because the array is
      // reused across calls.
      if(this.maxBits == 0) {
         this.lengthCounts[0] = 1;
         if(strictMode) {
            this.lengthCounts[0] = 0;
         }
      } else {
         this.lengthCounts[0] = 0;
      }

      int bitLength = 1;
      boolean flag = !strictMode;

      while(true) {
         if(flag) {
            // Counts for lengths 1 to maxBits are read as one byte each in the else branch; once
            // bitLength passes maxBits the symbol pass starts.
            if(bitLength <= this.maxBits) {
               flag = false;
               continue;
            }

            int symbolIndex = 0;
            bitLength = 0;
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
                     if(bitLength <= this.maxBits) {
                        flag1 = false;
                     } else {
                        // buildTable runs as soon as the symbols of the last length are read, so
                        // callers only need readTable.
                        this.buildTable();
                        return;
                     }
                  }

                  // Symbols arrive in order of increasing code length, lengthCounts[bitLength]
                  // bytes per length, which is the order in which buildTable assigns codes.
                  for(i = 0; i < this.lengthCounts[bitLength]; ++symbolIndex) {
                     this.symbols[symbolIndex] = (char)this.reader.readBits(8, 255);
                     this.reader.skipBits(8);
                     ++i;
                  }

                  ++bitLength;
                  flag1 = true;
               } while(!strictMode);
            }
         } else {
            this.lengthCounts[bitLength] = (char)this.reader.readBits(8, 255);
            this.reader.skipBits(8);
         }

         ++bitLength;
         flag = true;
      }
   }

   // Expands the canonical codes into lookup tables indexed by maxBits-wide prefixes.
   void buildTable() {
      boolean strictMode = Renderer.strictMode;
      int symbolIndex;
      // With maxBits 0, every lookup entry holds the single symbol with a length of 0.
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
               this.lookupLengths[symbolIndex] = 0;
               this.lookupSymbols[symbolIndex] = this.symbols[0];
               ++symbolIndex;
               flag1 = true;
            }
         }
      } else {
         // codeLengths lists each symbol's code length in symbol order; the extra slot leaves room
         // for the 0 that ends code assignment even when all 256 symbols are used.
         char[] codeLengths = new char[257];
         short[] codes = new short[256];
         symbolIndex = 0;
         char bitIndex = 1;
         boolean flag = !strictMode;

         while(true) {
            int code;
            if(flag) {
               if(bitIndex <= this.maxBits) {
                  flag = false;
                  continue;
               }

               codeLengths[symbolIndex] = 0;
               code = 0;
               symbolIndex = 0;
               // Canonical assignment: symbols of equal length get consecutive codes, and moving
               // to the next length appends a zero bit (code <<= 1). With maxBits 3 and counts 1,
               // 1, 2 the codes are 0, 10, 110 and 111.
               char targetLength = codeLengths[0];
               if(!strictMode) {
                  while(true) {
                     boolean flag2;
                     if(codeLengths[symbolIndex] == 0) {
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

                           // Each code fills 2^(maxBits - length) consecutive entries starting at
                           // code << (maxBits - length); in the example above, code 0 fills
                           // entries 0-3, 10 fills 4-5, 110 fills 6 and 111 fills 7.
                           for(int codeNumber = 1; codeNumber <= this.lengthCounts[bitIndex]; ++symbolIndex) {
                              int buildIndex = codes[symbolIndex] << this.maxBits - bitIndex;

                              for(int amount = 1 << this.maxBits - bitIndex; amount-- != 0; ++buildIndex) {
                                 this.lookupSymbols[buildIndex] = this.symbols[symbolIndex];
                                 this.lookupLengths[buildIndex] = (char)bitIndex;
                              }

                              ++codeNumber;
                           }

                           ++bitIndex;
                           flag2 = true;
                        }
                     }

                     flag2 = true;

                     while(true) {
                        if(flag2) {
                           if(codeLengths[symbolIndex] != targetLength) {
                              code <<= 1;
                              if(!strictMode) {
                                 ++targetLength;
                                 break;
                              }

                              flag2 = false;
                              continue;
                           }

                           codes[symbolIndex++] = (short)code;
                           flag2 = false;
                           continue;
                        }

                        ++code;
                        flag2 = true;
                     }
                  }
               }
            }

            code = 0;
            boolean flag3 = !strictMode;

            while(true) {
               if(flag3) {
                  // Records the length bitIndex once for each of its lengthCounts[bitIndex]
                  // symbols, then moves on to the next length.
                  if(code >= this.lengthCounts[bitIndex]) {
                     ++bitIndex;
                     flag = true;
                     break;
                  }

                  flag3 = false;
               } else {
                  codeLengths[symbolIndex++] = (char)bitIndex;
                  ++code;
                  flag3 = true;
               }
            }
         }
      }

   }

   final int decodeSymbol() throws Exception {
      return this.reader.decodeSymbol(this.lookupLengths, this.lookupSymbols, this.maxBits, this.mask);
   }

   final int readFlag() throws Exception {
      return this.reader.readBit();
   }
}
