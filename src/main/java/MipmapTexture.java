/*
 * Keeps a texture as a base pixel array plus up to ten box-filtered mipmap levels, and manages
 * their memory. The pixels come either from an array given up front or from a TextureSource that
 * getCachedSize asks to upload on demand. ensureLevels allocates the smaller levels, buildLevels
 * fills each from the one above, and clearBorderFlags clears the top bit along each level's edges.
 * Allocation goes through allocateArray, which on OutOfMemoryError frees the least recently used
 * texture in the shared static cache and retries.
 */
import java.util.Enumeration;
import java.util.Vector;

final class MipmapTexture extends Node
{
	TextureSource source;
	int[] pixels;
	int width3;
	int height3;
	int lockCount=0;
	/**
	 * Level 0 is pixels, and level n is levelWidth(n) by levelHeight(n); entries are valid only
	 * below levelCount.
	 */
	int[][] levels=new int[10][];
	int levelCount;
	boolean ready;
	/**
	 * Textures registered by allocate, which reclaimMemory scans for one to free.
	 */
	static Vector cache=new Vector(10,10);
	/**
	 * Frame number of the last getCachedSize call; a lower value means less recently used.
	 */
	int usage;
	int cachedSize=-1;

	// Clears the top bit of the pixels on the left/right columns and top/bottom rows of every level
	void clearBorderFlags()
	{
		boolean strict=Renderer.strictMode;

		int i=0;
		boolean checkLevel=!strict;
		BB: while (true) {
			if (checkLevel) {
				if (i>=levelCount) return;
				checkLevel=false;
				continue;
			}
			int w=levelWidth(i);
			int h=levelHeight(i);
			int[] src=levels[i];
			int first=0;
			// first and last walk down the left and right columns, one row (w) per step; for w=4,
			// h=3 they visit 0,4,8 and 3,7,11.
			int last=w-1;
			int row=0;
			boolean checkRow=!strict;
			while (true) {
				if (checkRow) {
					if (row<h) {
						checkRow=false;
						continue;
					}
					// Next come the top and bottom rows: first runs from 0 and last from (h-1)*w,
					// so for w=4, h=3 last covers 8..11.
					first=0;
					last=((h-1)*w);
					int col=0;
					if (!strict) {
						boolean checkCol=!strict;
						while (true) {
							if (checkCol) {
								if (col>=w) {
									i++;
									checkLevel=true;
									continue BB;
								}
								checkCol=false;
								continue;
							}
							src[first]=(src[first] & 0x7fffffff);
							src[last]=(src[last] & 0x7fffffff);
							col++;
							first++;
							last++;
							checkCol=true;
						}
					}
				} else {
					src[first]=(src[first] & 0x7fffffff);
					src[last]=(src[last] & 0x7fffffff);
					row++;
					first+=w;
				}
				last+=w;
				checkRow=true;
			}
		}
	}

	void resetLevelCount()
	{
		levelCount=1;
	}

	/**
	 * Makes desired levels available, stopping at the first level that can't be allocated; desired
	 * must not exceed 10, the size of levels. When levelCount already reaches desired it is just
	 * set to desired, so higher levels fall out of use.
	 */
	void ensureLevels(int desired)
	{
		if (levelCount<desired) {
			// A fresh array replaces the old one, so every level above 0 is reallocated, not only
			// the missing ones.
			levels=new int[10][];
			levels[0]=pixels;
			int i=1;
			boolean checked=Renderer.strictMode;
			BB: while (true) {
				if (!checked) {
					if (i>=desired) break;
					checked=true;
					continue;
				}
				int w=levelWidth(i);
				int h=levelHeight(i);
				levels[i]=allocateArray(w,h);
				if (levels[i]==null) {
					desired=i;
					break;
				}
				i++;
				checked=false;
				continue BB;
			}
		}
		levelCount=desired;
	}

	/**
	 * Level i reads level i-1, so the levels must be filled in increasing order.
	 */
	void buildLevels(int desired)
	{
		boolean strict=Renderer.strictMode;

		ensureLevels(desired);
		int i=1;
		boolean checkLevel=!strict;
		while (true) {
			if (checkLevel) {
				if (i>=levelCount) return;
				checkLevel=false;
				continue;
			}
			int w=levelWidth(i);
			int h=levelHeight(i);
			int[] dest=levels[i];
			int[] src=levels[i-1];
			int w2=levelWidth(i-1);
			int h2=levelHeight(i-1);
			int y=0;
			boolean checkRow=!strict;
			while (true) {
				if (checkRow) {
					if (y>=h) {
						i++;
						checkLevel=true;
						break;
					}
					checkRow=false;
					continue;
				}
				// Row 2y of the source level: (y*w2)<<1.
				int srcIndex=y*w2<<1;
				int destIndex=y*w;
				int x=0;
				boolean checkCol=!strict;
				while (true) {
					if (checkCol) {
						if (x>=w) {
							y++;
							checkRow=true;
							break;
						}
						checkCol=false;
						continue;
					}
					// Each byte lane of the four pixels is summed and divided by four, truncating,
					// so a channel of 10, 20, 30 and 40 gives 25. The odd bytes are shifted down
					// by two and masked first, so a sum of four can't carry into the next lane.
					int p0=src[srcIndex];
					int p1;
					int p2;
					int p3;
					// On the last column/row of an odd-sized level the edge pixels are repeated
					PICK: {
						// w2>>1 and h2>>1 are reached only when w2 or h2 is odd. For w2=5, dest is
						// 3 wide and x=2 maps to source column 4. There, srcIndex+1 would wrap into the
						// next row, so the edge pixel is reused.
						if (x==w2>>1&&y==h2>>1) {
							p1=p0;
							p2=p0;
							p3=p0;
							if (!strict) break PICK;
						}
						// On the right column of an odd-width source, the missing right pixels are
						// replaced by p0 and the pixel below it.
						if (x==w2>>1) {
							p2=src[srcIndex+w2];
							p1=p0;
							p3=p2;
							if (!strict) break PICK;
						}
						// On the bottom row of an odd-height source, the missing row is replaced
						// by p0 and its right neighbour.
						if (y==h2>>1) {
							p1=src[srcIndex+1];
							p2=p0;
							p3=p1;
							if (strict) {
								p1=src[srcIndex+1];
								p2=src[srcIndex+w2];
								p3=src[srcIndex+w2+1];
							}
						} else {
							p1=src[srcIndex+1];
							p2=src[srcIndex+w2];
							p3=src[srcIndex+w2+1];
						}
					}
					// Average of the 2x2 block, computed separately for the two interleaved channel pairs
					dest[destIndex]=(((p0>>2 & 0x3fc03fc0) +
							(p1>>2 & 0x3fc03fc0) +
							(p2>>2 & 0x3fc03fc0) +
							(p3>>2 & 0x3fc03fc0)) & ~0xff00ff)+
						((((p0 & 0xff00ff) + (p1 & 0xff00ff) + (p2 & 0xff00ff) + (p3 & 0xff00ff)) >>
						  2 & 0xff00ff));
					x++;
					srcIndex+=2;
					destIndex++;
					checkCol=true;
				}
			}
		}
	}

	/**
	 * Ceiling of width3 / 2^n; for width3=5, level 1 is 3 wide and level 2 is 2 wide.
	 */
	int levelWidth(int n)
	{
		return ((1 << n)+width3-1)>>n;
	}

	int levelHeight(int n)
	{
		return ((1 << n)+height3-1)>>n;
	}

	/**
	 * Leaves pixels null, so the first getCachedSize asks source to upload them.
	 */
	MipmapTexture(TextureSource source)
	{
		super.type=1;
		this.source=source;
	}

	/**
	 * Wraps existing pixels as level 0; with no source, release never drops them.
	 */
	MipmapTexture(int[] pixels,int width,int height)
	{
		super.type=1;
		this.pixels=pixels;
		levels[0]=pixels;
		levelCount=1;
		width3=width;
		height3=height;
		ready=false;
	}

	/**
	 * Drops every level and, unlike release, also clears and forgets the source, so the pixels
	 * can't be rebuilt afterwards.
	 */
	void reset()
	{
		boolean strict=Renderer.strictMode;

		super.reset();
		pixels=null;
		int i=0;
		boolean checkLevel=!strict;
		while (true) {
			if (checkLevel) {
				if (i<levels.length) {
					checkLevel=false;
					continue;
				}
				levelCount=0;
				ready=false;
				if (!strict) {
					if (source!=null)
						source.clear();
					source=null;
					return;
				}
			}
			levels[i]=null;
			i++;
			checkLevel=true;
		}
	}

	/**
	 * Stamping usage with the current frame keeps this texture out of reclaimMemory for that
	 * frame. The value returned is the frame of the last upload made here, or -1 if none has
	 * happened.
	 */
	final int getCachedSize()
	{
		usage=blaze3d.frameCount;
		if (pixels==null) {
			source.upload(this);
			cachedSize=usage;
		}
		return cachedSize;
	}

	void retain()
	{
		lockCount++;
	}

	/**
	 * Pairs with retain. When the count returns to zero and a source can rebuild the data, every
	 * pixel array is dropped and ready is cleared.
	 */
	void release()
	{
		boolean strict=Renderer.strictMode;

		lockCount--;
		if (lockCount==0&&source!=null) {
			pixels=null;
			int i=0;
			boolean checkLevel=!strict;
			while (true) {
				if (checkLevel) {
					if (i<levels.length) {
						checkLevel=false;
						continue;
					}
					ready=false;
					if (!strict) {
						levelCount=0;
						return;
					}
				}
				levels[i]=null;
				i++;
				checkLevel=true;
			}
		}
	}

	/**
	 * Adds itself to cache after allocating the base array, which makes it a candidate for
	 * reclaimMemory from then on.
	 */
	void allocate()
	{
		pixels=allocateArray(width3,height3);
		cache.addElement(this);
	}

	/**
	 * Retries as long as reclaimMemory frees a texture, and returns null once nothing is left to
	 * free; ensureLevels takes null as the last level it can hold.
	 */
	int[] allocateArray(int width,int height)
	{
		while (true) {
			try {
				return new int[width*height];
			} catch (OutOfMemoryError error) {
				if (!reclaimMemory()) {
					return null;
				}
			}
		}
	}

	// Frees the least recently used cached texture
	synchronized static boolean reclaimMemory()
	{
		// Starting at the current frame skips textures used in that frame, and the strict < keeps
		// the first of equally old textures in cache order.
		int minUse=blaze3d.frameCount;
		MipmapTexture best=null;
		Enumeration e=cache.elements();
		while (e.hasMoreElements()) {
			MipmapTexture texture=(MipmapTexture)(e.nextElement());
			int lastUse=texture.usage;
			while (lastUse<minUse) {
				best=texture;
				lastUse=texture.usage;
				if (!Renderer.strictMode) {
					minUse=lastUse;
					break;
				}
			}
		}
		if (best==null) return false;
		// Only the pixels go: the source rebuilds them on the next use, and reset would also drop
		// the source and the dictionary link.
		best.pixels=null;
		java.util.Arrays.fill(best.levels,null);
		best.levelCount=0;
		best.ready=false;
		cache.removeElement(best);
		return true;
	}

}
