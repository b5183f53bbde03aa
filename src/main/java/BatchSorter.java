// Collects triangle batches, sorts their triangles into depth
// buckets, and draws them grouped by batch.
class BatchSorter{
    /**
     * These six arrays are parallel, indexed by the batch number that addBatch returns.
     */
    float [][][] attributes;
    SceneNode2 [] sources;
    TriangleRasterizer [] shaders;
    float [][] coords;
    int [][] faceVertexIndices;
    TriangleStripper [] strippers;
    int count = 0;
    int capacity = 0;

    // the length of these arrays is the number of inserted triangles
    // it never gets shortened, only increased and reused
    int [] nextEntry;
    int [] batches;
    int [] faceStarts;
    int [] faceIds;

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
    int [] batchStarts;
    int [] batchFaceIds;
    int batchLimit;

    BatchSorter() {
	// Three bands of 1024 give 3072 buckets.
	bucketCount = (sortResolution*3);
	buckets = new int[bucketCount];

	batchLimit = 128;
	batchStarts = new int [batchLimit];
	batchFaceIds = new int[batchLimit];

	maxSize = 0;
	size = 0;
	capacity = 0;
	count = 0;
    }

    void growIndices(){
	// Growth runs 0, 100, 225, 381 entries.
	int newMax = (maxSize + (maxSize>>2) + 100);

	int [] newNext = new int[newMax];
	int [] newBatches = new int[newMax];
	int [] newStarts = new int[newMax];
	int [] newFaceIds = new int[newMax];

	for (int j=0; j<size; j++){
	    newNext[j] = nextEntry[j];
	    newBatches[j] = batches[j];
	    newStarts[j] = faceStarts[j];
	    newFaceIds[j] = faceIds[j];
	}
	nextEntry = newNext;
	batches = newBatches;
	faceStarts = newStarts;
	faceIds = newFaceIds;
	maxSize = newMax;
    }

    void growArrays() {
	// Capacity runs 0, 1, 3, 7, 15.
	int newCap = ((capacity<<1)+1);

	float [][][] newAttributes = new float [newCap][][];
	SceneNode2 [] newSources = new SceneNode2[newCap];
	TriangleRasterizer [] newShaders = new TriangleRasterizer[newCap];
	float [][] newCoords = new float[newCap][];
	int [][] newFaceVertexIndices = new int[newCap][];
	TriangleStripper [] newStrippers = new TriangleStripper[newCap];

	for (int j=0; j<count; j++){
	    newAttributes[j] = (attributes[j]);
	    newShaders[j] = (shaders[j]);
	    newCoords[j] = (coords[j]);
	    newFaceVertexIndices[j] = (faceVertexIndices[j]);
	    newStrippers[j] = (strippers[j]);
	    newSources[j] = (sources[j]);
	}
 
	attributes = (newAttributes);
	shaders = (newShaders);
	coords = (newCoords);
	faceVertexIndices = (newFaceVertexIndices);
	strippers = (newStrippers);
	capacity  = (newCap);
	sources = (newSources);
    }

    /**
     * Buckets and batch arrays are dropped too, so the sorter can't be used after reset.
     */
    void reset() {
	for (int j=0; j<shaders.length; j++){
	    shaders[j] = null;
	}

	shaders = null;
	sources = null;
	attributes = null;
	coords = null;
	faceVertexIndices = null;
	strippers = null;
	faceStarts = null;
	batches = null;
	nextEntry = null;
	buckets = null;
	batchStarts = null;
	batchFaceIds = null;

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

    final int addBatch(SceneNode2 source, float [] coords,int [] faceVertexIndices, float [][] attributes,TriangleRasterizer shader,TriangleStripper stripper) {
	if (count==capacity) 
	    this.growArrays();

	sources[count] = source;
	this.attributes[count] = attributes;
	shaders[count] = shader;
	this.coords[count] = coords;
	this.faceVertexIndices[count] = faceVertexIndices;
	strippers[count] = stripper;

	return count++;
    }

    // # add a representation of this node's data to support the sort when it gets rendered
    final void insert(int faceStart, float sortKey, int batch,int band, boolean reverse, int faceId) {
	if (size==maxSize) 
	    this.growIndices();

	// depths outside the range clamp to the first or last bucket
	int depth = (int) ((sortKey - this.minDepth)*  this.depthScale);
	if(depth < 0) depth = 0;
	if(depth >= sortResolution) depth = sortResolution - 1;

	// Reversal happens within the band, before the band offset is added.
	if (reverse){
	    // reverse depth
	    depth = sortResolution-1- depth;
	}

	// each band sits behind the previous one
	if (band>0)depth += band*(sortResolution);

	{
	    int head = buckets[depth];
	    int s = size;
	    faceStarts[size] = faceStart;
	    batches[size] = batch;
	    buckets[depth] = s;
	    // Entries are pushed at the head, so within a bucket the latest insert is drawn first.
	    this.nextEntry[s] = head; // what was the head now becomes the next node in the chain of the bucket.
	    faceIds[size] = faceId;	    size++;
	}
    }

void flush(FragmentBuffer fragments ){

	TriangleRasterizer curShader = null;
	SceneNode2 curSource = null;
	int [] curFaceVertexIndices = null;
	float [] curCoords = null;

	TriangleStripper curStripper = null;
	int latest = -1; // what group of triangles are we last drawing, so we only need to change stuff when it changes
	float [][]curAttributes = null;

	// This local count shadows the field and counts the entries in the current batch.
	int count = 0;
	// Buckets are walked in ascending order, band by band.
	for (int i = 0; i<bucketCount; i++){
	    int j = buckets[i];
	    while (j!=-1) {
		int batch = batches[j];
		// A batch is cut when the batch index changes or when 128 entries have accumulated.
		if (batch!=latest||count==batchLimit) {
		    if (count>0) {
			// The source node is assigned before every drawTriangles call, once for each batch.
			curShader.sourceNode  =(curSource);
			curShader.drawTriangles(batchStarts,count,curCoords,curFaceVertexIndices,curAttributes,fragments
			     ,curSource.instanceIndex
			     ,curStripper
			     ,batchFaceIds);
		    }
		    curShader = shaders[batch];
		    curSource = sources[batch];
		    curCoords = coords[batch];
		    curFaceVertexIndices = faceVertexIndices[batch];
		    curStripper = strippers[batch];
		    curAttributes = attributes[batch];

		    latest = batch;
		    count = 0;
		}

		batchFaceIds[count] = faceIds[j];
		batchStarts[count++] = faceStarts[j];

		j = this.nextEntry[j];
	    }
	}

	// draw what is left of the last batch
	if (count > 0){
	    // This draws the final batch, which the loop itself never draws.
	    curShader.sourceNode  =(curSource);
	    curShader.drawTriangles(batchStarts,count,curCoords,curFaceVertexIndices,curAttributes,fragments
	      ,curSource.instanceIndex
	      ,curStripper
	      ,batchFaceIds);
	}
    }
}
