/**
 * Base mesh part that reads its name; applyData and reset are empty hooks.
 */
abstract class NamedMeshPart
{

	String name;
	float[][] uvs;


	void readName(BitStreamReader reader)
	{
		reader.resetBits();
		this.name = reader.readString();
	}


	void applyData(Document document)
	{
	}


	void reset()
	{
	}
}
