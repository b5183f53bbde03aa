// Holds index data for a batch of triangles, nine ints per triangle.
public class TriangleBatch extends ScriptObject{
    int [] data;
    int count;

    public TriangleBatch(int maxCount)	{
	kind = 16;

	// Slots 0-2 hold vertex offsets, 3-5 group offsets and 6-8 uv offsets.
	data = new int [maxCount*9];//3*(vertexIndex,textureVertexIndex, colorIndex)
	count = 0;
    }

    public void addVertex(int v0, int v1, int v2) {
	int i = count*9;
	// Indices are scaled by 3, so vertex 5 is stored as 15.
	data[i]=v0*3;
	data[i+1]=v1*3;
	data[i+2]=v2*3;
	// There is no bounds check; adding past maxCount throws.
	count++;
    }

    // needs to be called after all the vertices of the triangle are added.
    // fills in each poly's offset into the uv list
    void writeUvs(TriangleStripper strip) {
	for (int i=0; i<strip.triangleCount; i++){
	    Triangle current = strip.triangles[i];
	    int a = current.firstCorner;
	    int b = MeshBuilder.wrapIndex(current.firstCorner+1);
	    int c = MeshBuilder.wrapIndex(current.firstCorner+2);

	    // modelIndices maps strip position i to the triangle's slot in data.
	    int index = 9*strip.modelIndices[i];
	    // Example: i=2 with a=1 gives (6+1)*2 = 14.
	    data[index+6] = ((i*3)+a)*2;
	    data[index+7] = ((i*3)+b)*2;
	    data[index+8] = ((i*3)+c)*2;
	}
    }

    // needs to be called after all the vertices of the triangle are added.
    // fills in each poly's offset into the per-group list
    void writeGroupOffsets(TriangleStripper strip){
	for (int i=0; i<strip.triangleCount; i++) {
	    int index = strip.modelIndices[i]*9;
	    Triangle current = strip.triangles[i];
	    int a = current.firstCorner;
	    int b = MeshBuilder.wrapIndex(current.firstCorner+1);
	    int c = MeshBuilder.wrapIndex(current.firstCorner+2);

	    // Group offsets come from the triangle's corner groups, scaled by 2.
	    data[index+3] = current.cornerGroups[a]*2;
	    data[index+4] = current.cornerGroups[b]*2;
	    data[index+5] = current.cornerGroups[c]*2;
	}
    }

    // drops the index data
    void release() {
	data = null;
    }
}
