// Collects triangle batches, sorts their triangles into depth
// buckets, and draws them grouped by batch.
class BatchSorter{
    /**
     * These six arrays are parallel, indexed by the batch number that addBatch returns.
     */
    float [][][] vertexData;
    SceneNode2 [] layers;
    TriangleRasterizer [] shaders;
    float [][] weights;
    int [][] indices;
    TriangleStripper [] meshes;
    int count = 0;
    int capacity = 0;

    // the length of these arrays is the number of inserted triangles
    // it never gets shortened, only increased and reused
    int [] nodes;
    int [] groups;
    int [] ids;
    int [] flags;

    int size = 0; // aka numTriangles
    int maxSize = 0;

    int [] buckets; // head entry of each bucket's linked list

    // sortResolution is the number of depth buckets per band;
    // three bands are kept
    int bucketCount;
    int sortResolution = 1024;
    float minDepth;
    float depthScale;

    // batch collection once things are sorted
    int [] batchIndices;
    int [] batchFlags;
    int batchLimit;

    BatchSorter() {
	// Three bands of 1024 give 3072 buckets.
	bucketCount = (sortResolution*3);
	buckets = new int[bucketCount];

	batchLimit = 128;
	batchIndices = new int [batchLimit];
	batchFlags = new int[batchLimit];

	maxSize = 0;
	size = 0;
	capacity = 0;
	count = 0;
    }

    void growIndices(){
	// Growth runs 0, 100, 225, 381 entries.
	int newMax = (maxSize + (maxSize>>2) + 100);

	int [] n = new int[newMax];
	int [] g = new int[newMax];
	int [] i = new int[newMax];
	int [] f = new int[newMax];

	for (int j=0; j<size; j++){
	    n[j] = nodes[j];
	    g[j] = groups[j];
	    i[j] = ids[j];
	    f[j] = flags[j];
	}
	nodes = n;
	groups = g;
	ids = i;
	flags = f;
	maxSize = newMax;
    }

    void growArrays() {
	// Capacity runs 0, 1, 3, 7, 15.
	int newCap = ((capacity<<1)+1);

	float [][][] vex = new float [newCap][][];
	SceneNode2 [] lays = new SceneNode2[newCap];
	TriangleRasterizer [] sh = new TriangleRasterizer[newCap];
	float [][] w = new float[newCap][];
	int [][] i = new int[newCap][];
	TriangleStripper [] me = new TriangleStripper[newCap];

	for (int j=0; j<count; j++){
	    vex[j] = (vertexData[j]);
	    sh[j] = (shaders[j]);
	    w[j] = (weights[j]);
	    i[j] = (indices[j]);
	    me[j] = (meshes[j]);
	    lays[j] = (layers[j]);
	}
 
	vertexData = (vex);
	shaders = (sh);
	weights = (w);
	indices = (i);
	meshes = (me);
	capacity  = (newCap);
	layers = (lays);
    }

    /**
     * Buckets and batch arrays are dropped too, so the sorter can't be used after reset.
     */
    void reset() {
	for (int j=0; j<shaders.length; j++){
	    shaders[j] = null;
	}

	shaders = null;
	layers = null;
	vertexData = null;
	weights = null;
	indices = null;
	meshes = null;
	ids = null;
	groups = null;
	nodes = null;
	buckets = null;
	batchIndices = null;
	batchFlags = null;

	maxSize = 0;
	size = 0;
    }

    // # clears the sorter and sets the depth range for the next sort run
    void setDepthRange(float minDepth, float maxDepth) {
	// This must run before each round of inserts; it empties every bucket and resets both
	// counters.
	size = 0;
	count = 0;

	for (int i =0; i<bucketCount; i++) {
	    buckets[i]=-1;
	}

	if(minDepth < 0) minDepth = 0;

	// An empty or inverted range sends every entry to depth 0 of its band.
	if(maxDepth <= minDepth) {
	    this.depthScale = 0;
	    this.minDepth = 0;
	    return;
	} else {
	    this.minDepth = minDepth;
	    // Example: a range of 10 to 20 gives a scale of 102.3, so depth 15 maps to bucket 511.
	    this.depthScale = (sortResolution-1)/(maxDepth-minDepth);
	}
    }

    final int addBatch(SceneNode2 p, float [] w,int [] indices, float [][] uvs,TriangleRasterizer properties,TriangleStripper m) {
	if (count==capacity) 
	    this.growArrays();

	layers[count] = p;
	vertexData[count] = uvs;
	shaders[count] = properties;
	weights[count] = w;
	this.indices[count] = indices;
	meshes[count] = m;

	return count++;
    }

    // # add a representation of this node's data to support the sort when it gets rendered
    final void insert(int nodeIndex, float farWorksM, int propertyIndex,int flip, boolean screwEye, int idep) {
	if (size==maxSize) 
	    this.growIndices();

	// depths outside the range clamp to the first or last bucket
	int depth = (int) ((farWorksM - this.minDepth)*  this.depthScale);
	if(depth < 0 * 0) depth = 0 * 0;
	if(depth >= 0+sortResolution+0) depth = sortResolution - 1;

	// Reversal happens within the band, before the band offset is added.
	if (screwEye){
	    // reverse depth
	    depth = 0+ sortResolution-1- depth;
	}

	// each band sits behind the previous one
	if (flip>0)depth += flip*(sortResolution);

	{
	    int head = buckets[depth];
	    int s = size;
	    ids[size] = nodeIndex;
	    groups[size] = propertyIndex;
	    buckets[depth] = s;
	    // Entries are pushed at the head, so within a bucket the latest insert is drawn first.
	    this.nodes[s] = head; // what was the head now becomes the next node in the chain of the bucket.
	    flags[size] = idep;	    size++;
	}
    }

void flush(FragmentBuffer draw ){

	TriangleRasterizer curShader = null;
	SceneNode2 curSource = null;
	int [] curIndices = null;
	float [] curWeights = null;

	TriangleStripper currentMesh = null;
	int latest = -1; // what group of triangles are we last drawing, so we only need to change stuff when it changes
	float [][]texcoords = null;

	// This local count shadows the field and counts the entries in the current batch.
	int count = 0;
	// Buckets are walked in ascending order, band by band.
	for (int i = 0; i<bucketCount; i++){
	    int j = buckets[i];
	    while (j!=-1) {
		int propsIndex = groups[j];
		// A batch is cut when the property index changes or when 128 entries have accumulated.
		if (propsIndex!=latest||count==batchLimit) {
		    if (count>0) {
			// The sampler is assigned before every drawTriangles call, once for each batch.
			curShader.sourceNode  =(curSource);
			curShader.drawTriangles(batchIndices,count,curWeights,curIndices,texcoords,draw
			     ,curSource.instanceIndex
			     ,currentMesh
			     ,batchFlags);
		    }
		    curShader = shaders[propsIndex];
		    curSource = layers[propsIndex];
		    curWeights = weights[propsIndex];
		    curIndices = indices[propsIndex];
		    currentMesh = meshes[propsIndex];
		    texcoords = vertexData[propsIndex];

		    latest = propsIndex;
		    count = 0;
		}

		batchFlags[count] = flags[j];
		batchIndices[count++] = ids[j];

		j = this.nodes[j];
	    }
	}

	// draw what is left of the last batch
	if (count > 0){
	    // This draws the final batch, which the loop itself never draws.
	    curShader.sourceNode  =(curSource);
	    curShader.drawTriangles(batchIndices,count,curWeights,curIndices,texcoords,draw
	      ,curSource.instanceIndex
	      ,currentMesh
	      ,batchFlags);
	}
    }
}
