/**
 * Holds a color byte buffer and an optional alpha buffer, each with an offset and a stride.
 * MipmapTexture calls upload when its pixels are missing, and clear drops both buffers.
 */
public abstract class TextureSource
{
	protected byte[] data;
	protected int dataOffset;
	protected int dataStride;
	protected byte[] alphaData;
	protected int alphaOffset;
	protected int alphaStride;
	protected boolean enabled=true;

	TextureSource()
	{
	}

	final void setData(byte[] bytes,int offset,int stride)
	{
		data=bytes;
		dataOffset=offset;
		dataStride=stride;
	}

	final void setAlphaData(byte[] bytes,int offset,int stride)
	{
		alphaData=bytes;
		alphaOffset=offset;
		alphaStride=stride;
	}

	void clear()
	{
		data=null;
		alphaData=null;
	}

	abstract void upload(MipmapTexture mipmapTexture);
}
