// Holds index data for a batch of triangles, nine ints per triangle.
public class TriangleBatch extends ScriptObject{
    int [] data;
    int count;

    public TriangleBatch(int maxCount)	{
	kind = 16;

	// Slots 0-2 hold vertex offsets, 3-5 colour offsets and 6-8 uv offsets.
	data = new int [maxCount*9];//3*(vertexIndex,textureVertexIndex, colorIndex)
	count = 0;
    }

    public void addVertex(int vx, int vy, int vz) {
	int i = count*9;
	// Indices are scaled by 3, so vertex 5 is stored as 15.
	data[i]=vx*3;
	data[i+1]=vy*3;
	data[i+2]=vz*3;
	// There is no bounds check; adding past maxCount throws.
	count++;
    }

    // needs to be called after all the vertices of the triangle are added.
    // fills in each poly's offset into the uv list
    void writeUvs(TriangleStripper me) {
	for (int i=0; i<me.triangleCount; i++){
	    Triangle current = me.triangles[i];
	    int a = current.firstCorner;
	    int b = MeshBuilder.wrapIndex(current.firstCorner+1);
	    int c = MeshBuilder.wrapIndex(current.firstCorner+2);

	    // modelIndices maps strip position i to the triangle's slot in data.
	    int index = 9*me.modelIndices[i];
	    // Example: i=2 with a=1 gives (6+1)*2 = 14.
	    data[index+6] = ((i*3)+a)*2;
	    data[index+7] = ((i*3)+b)*2;
	    data[index+8] = ((i*3)+c)*2;
	}
    }

    // needs to be called after all the vertices of the triangle are added.
    // fills in each poly's offset into the colour list
    void writeColours(TriangleStripper me){
	for (int i=0; i<me.triangleCount; i++) {
	    int index = me.modelIndices[i]*9;
	    Triangle current = me.triangles[i];
	    int a = current.firstCorner;
	    int b = MeshBuilder.wrapIndex(current.firstCorner+1);
	    int c = MeshBuilder.wrapIndex(current.firstCorner+2);

	    // Colour offsets come from the triangle's own indices, scaled by 2.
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
