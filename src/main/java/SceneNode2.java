/**
 * A script-visible node of a 3D scene tree with parent, first-child and sibling links, a local
 * matrix with a separate scale matrix, and a model that a Rasterizer projects to the screen.
 * updateTransform refreshes the parent chain and then rebuilds the world matrix. updateBuffers
 * sizes the per-vertex arrays when the model changes, and render passes viewport and canvas-zone
 * values to the rasterizer and marks the old and new screen areas dirty. attach, detach,
 * setVisible, activate and destroy walk the child links and bind or unbind models.
 */
class SceneNode2 extends ScriptObject
{
	/**
	 * rootNode is built during class initialization after this counter is set, so it takes index
	 * 0.
	 */
	static int instanceCount=0;

	Rasterizer renderState;
	MipmapTexture texture;
	Canvas canvas;
	AffineTransform viewport;
	Bounds bounds;
	String name;
	MeshBuilder model;
	boolean modified=false;
	protected float[] boxCorners;
	SceneNode2 parent;
	SceneNode2 firstChild;
	SceneNode2 nextSibling;
	SceneNode2 prevSibling;
	protected Matrix43 matrix;
	protected Matrix43 scaleMatrix;
	protected Matrix43 worldMatrix;
	/**
	 * Tangent of half the field of view; tan(0.46) reads back through lookupNative as about 52.7
	 * degrees.
	 */
	float fovTangent=(float)(Math.tan(0.46));
	protected Matrix43 localMatrix;
	boolean visible=true;
	/**
	 * Parent readStamp seen by the last updateTransform, compared to detect changes in the parent.
	 */
	int lastParentVersion=-1;
	int lastModelVersion=-1;
	int latestStamp;
	float scaleX=1.0F;
	float scaleY=1.0F;
	float scaleZ=1.0F;
	float[] viewPositions;
	float[] projected;
	float[] viewNormals;
	float posX;
	float posY;
	float posZ;
	float rotX;
	float rotY;
	float rotZ;
	float scaleXValue;
	float scaleYValue;
	float scaleZValue;
	int instanceIndex=0;
	EventList eventList=new EventList();
	boolean objectTracking=false;
	/**
	 * Shared prototype that getClassPrototype returns for every node.
	 */
	static SceneNode2 rootNode=new SceneNode2();

	public SceneNode2()
	{
		super.kind=10;
		matrix=new Matrix43();
		putByName("matrix",matrix);
		scaleMatrix=new Matrix43();
		worldMatrix=matrix;
		boxCorners=new float[24];
		instanceIndex=instanceCount;
		instanceCount++;
	}

	ScriptObject getClassPrototype()
	{
		return rootNode;
	}

	void render(SceneNode2 camera,boolean force)
	{
		// trackCoverage is written only when the canvas setting differs from the cached flag.
		boolean tracking=canvas.findByName("objectTrackingEnabled").isTruthy();
		if (tracking!=objectTracking) {
			objectTracking=!objectTracking;
			renderState.trackCoverage=objectTracking;
		}
		// The axes are swapped between viewport and rasterizer and the values divided by 4;
		// updateBounds swaps them back and multiplies by 4.
		renderState.centerY=viewport.translateX/4.0F;
		renderState.centerX=viewport.translateY/4.0F;
		Bounds tile=canvas.context.owner.nodes.finalTransform.transformRect(canvas.context.zone);
		// The focal lengths are an eighth of the width and height of the transformed canvas zone.
		renderState.focalLength=(tile.xMax-tile.xMin)/8.0F;
		renderState.focalLengthY=(tile.yMax-tile.yMin)/8.0F;
		if (renderState.rasterize(this,camera,force)) {
			// Invalidate both the old and the new screen area
			canvas.nodes.dirtyRegion.add(bounds);
			updateBounds();
			canvas.nodes.dirtyRegion.add(bounds);
			canvas.nodes.edgeList=null;
		}
	}

	/** The screen area of the last render, in twips. */
	Bounds getBounds()
	{
		return bounds==null ? new Bounds() : new Bounds(bounds.xMin*5,bounds.yMin*5,bounds.xMax*5,bounds.yMax*5);
	}

	void updateBounds()
	{
		bounds=new Bounds(renderState.minY*4,renderState.minX*4,renderState.maxY*4,renderState.maxX*4);
	}

	/**
	 * Counts all descendants but not this node; one child with two children of its own gives 3.
	 */
	int countNodes()
	{
		boolean strict=Renderer.strictMode;

		int n=0;
		SceneNode2 nextChild=firstChild;
		boolean check=!strict;
		while (true) {
			int total;
			if (check) {
				if (nextChild!=null) {
					check=false;
					continue;
				}
				total=n;
				if (!strict) return total;
			} else {
				n++;
				total=n+nextChild.countNodes();
			}
			n=total;
			nextChild=nextChild.nextSibling;
			check=true;
		}
	}

	/**
	 * Writes the descendants depth-first, each before its own children, starting at index, and
	 * returns the next free slot; list needs countNodes() slots from index.
	 */
	int collectNodes(SceneNode2[] list,int index)
	{
		boolean strict=Renderer.strictMode;

		SceneNode2 nextChild=firstChild;
		boolean check=!strict;
		while (true) {
			int next;
			if (check) {
				if (nextChild!=null) {
					check=false;
					continue;
				}
				next=index;
				if (!strict) return next;
			} else {
				list[index++]=nextChild;
				next=nextChild.collectNodes(list,index);
			}
			index=next;
			nextChild=nextChild.nextSibling;
			check=true;
		}
	}

	/**
	 * Children are handled before this node. Models are bound or unbound and a write recorded only
	 * when the flag changes.
	 */
	final void setVisible(boolean value)
	{
		boolean strict=Renderer.strictMode;

		SceneNode2 child=firstChild;
		boolean check=!strict;
		while (true) {
			if (check) {
				if (child==null) {
					if (value!=visible) {
						visible=value;
						if (visible) {
							activateModel();
							if (strict) deactivateModel();
						} else deactivateModel();
						markWrite();
					}
					return;
				}
				check=false;
				continue;
			}
			child.setVisible(value);
			child=child.nextSibling;
			check=true;
		}
	}

	/**
	 * Binds the children's models before this node's own.
	 */
	final void activate()
	{
		boolean strict=Renderer.strictMode;

		SceneNode2 child=firstChild;
		boolean check=!strict;
		while (true) {
			if (check) {
				if (child!=null) {
					check=false;
					continue;
				}
				activateModel();
				if (!strict) return;
			} else {
				child.activate();
			}
			child=child.nextSibling;
			check=true;
		}
	}

	final void activateModel()
	{
		if (model!=null) {
			model.bindAll();
		}
	}

	final void deactivate()
	{
		boolean strict=Renderer.strictMode;

		SceneNode2 child=firstChild;
		boolean check=!strict;
		while (true) {
			if (check) {
				if (child!=null) {
					check=false;
					continue;
				}
				deactivateModel();
				if (!strict) return;
			} else {
				child.deactivate();
			}
			child=child.nextSibling;
			check=true;
		}
	}

	final void deactivateModel()
	{
		if (model!=null) {
			model.unbindAll();
		}
	}

	/**
	 * The parent chain is refreshed first, so that parent.readStamp and parent.worldMatrix are
	 * current. The world matrix is rebuilt and true returned only when this node, its matrix, its
	 * model or the parent's stamp changed. Without a parent, worldMatrix is the same object as
	 * matrix.
	 */
	boolean updateTransform()
	{
		boolean dirty=isModified();
		boolean matrixModified=matrix.isModified();
		boolean versionChanged=false;
		boolean parentChanged=false;
		if (parent!=null) {
			parent.updateTransform();
			int parentTransformVersion=parent.readStamp;
			parentChanged=parentTransformVersion!=lastParentVersion;
			lastParentVersion=parentTransformVersion;
		}
		if (model!=null) {
			versionChanged=model.isModified();
		}
		if (dirty||matrixModified||versionChanged||parentChanged) {
			if (parent!=null) {
				// scaleMatrix is multiplied in front of the local-times-parent product.
				worldMatrix=matrix.multiply(parent.worldMatrix);
				if (scaleMatrix!=null) {
					worldMatrix=scaleMatrix.multiply(worldMatrix);
				}
				scaleX=parent.scaleX*scaleY*scaleZ/parent.scaleZ;
				if (Renderer.strictMode) {
					worldMatrix=matrix;
				}
			} else {
				worldMatrix=matrix;
			}
			markRead();
			matrix.markRead();
			if (model!=null) {
				model.markRead();
			}
			return true;
		}
		return false;
	}

	/**
	 * latestStamp only grows. Buffers are reallocated only when the model's readStamp changes.
	 */
	int updateBuffers()
	{
		if (model!=null) {
			int stamp=model.updateStamp();
			if (stamp>latestStamp) {
				latestStamp=stamp;
			}
			int modelTransformVersion=model.readStamp;
			// Without its model the mesh has no buffers to size these by.
			if (modelTransformVersion!=lastModelVersion&&model.vertexBuffer!=null) {
				// Three floats per entry: normals for each model vertex, positions and projections
				// for each vertex buffer entry.
				viewNormals=new float[model.vertexCount*3];
				viewPositions=new float[model.vertexBuffer.count*3];
				projected=new float[model.vertexBuffer.count*3];
				lastModelVersion=modelTransformVersion;
			}
		}
		return latestStamp;
	}

	/**
	 * Children are destroyed first. The siblings that still link to this node are linked to each
	 * other instead.
	 */
	void destroy()
	{
		boolean strict=Renderer.strictMode;

		SceneNode2 current=firstChild;
		boolean check=!strict;
		while (true) {
			SceneNode2 child;
			if (check) {
				if (current!=null) {
					check=false;
					continue;
				}
				firstChild=null;
				child=this;
				if (!strict) {
					if (child.model!=null) {
						// Clears this node's own model; the children cleared theirs in the loop
						// above.
						model.clear();
					}
					model=null;
					parent=null;
					if (prevSibling!=null&&prevSibling.nextSibling==this) {
						prevSibling.nextSibling=nextSibling;
					}
					if (nextSibling!=null&&nextSibling.prevSibling==this) {
						nextSibling.prevSibling=prevSibling;
					}
					prevSibling=null;
					if (renderState!=null) {
						renderState.release();
					}
					renderState=null;
					viewPositions=null;
					projected=null;
					viewNormals=null;
					return;
				}
			} else {
				current.destroy();
				child=current.nextSibling;
			}
			current=child;
			check=true;
		}
	}

	/**
	 * Answers the two properties kept in fields, and null for any other key.
	 */
	ScriptObject lookupNative(String key)
	{
		if (key.equals("_visible")) {
			return new BooleanValue(visible);
		}
		if (key.equals("fieldOfView")) {
			// 114.59... is 360/PI: the full angle in degrees from the tangent of the half angle
			return new NumberValue((float)(114.59156036376953*(Math.atan(fovTangent))));
		}
		return null;
	}

	/**
	 * Returns false only for _visible and fieldOfView, whose values are kept in fields. Writes to
	 * model of kind 14 and to matrix of kind 12 also set fields but still return true.
	 */
	boolean validateWrite(String key,ScriptObject value)
	{
		boolean strict=Renderer.strictMode;

		if (key.equals("model")&&value.kind==14) {
			model=(MeshBuilder)(value);
			if (!strict) return true;
		}
		if (key.equals("matrix")&&value.kind==12) {
			matrix=(Matrix43)(value);
			if (!strict) return true;
		}
		if (key.equals("_visible")) {
			setVisible(value.isTruthy());
			return false;
		}
		if (key.equals("fieldOfView")) {
			// Inverse of lookupNative: 52.7 degrees divided by 114.59 gives back about 0.46, whose
			// tangent is stored.
			fovTangent=(float)(Math.tan(value.toFloat()/114.59156F));
			return false;
		}
		return true;
	}

	/**
	 * Scale stays out of matrix: scaleMatrix is diagonal and is applied in updateTransform, while
	 * matrix is built from the rotation and then translated.
	 */
	public Matrix43 setTransform(float x,float y,float z,float xDegrees,float yDegrees,float zDegrees,float xScale,float yScale,float zScale)
	{
		posX=x;
		posY=y;
		posZ=z;
		rotX=xDegrees;
		rotY=yDegrees;
		rotZ=zDegrees;
		scaleXValue=xScale;
		scaleYValue=yScale;
		scaleZValue=zScale;
		scaleMatrix=new Matrix43(scaleXValue,0.0F,0.0F,0.0F,scaleYValue,0.0F,0.0F,0.0F,
				zScale,0.0F,0.0F,0.0F);
		matrix=new Matrix43();
		Matrix43 rotation=new Matrix43();
		rotation.setRotationDegrees(xDegrees,yDegrees,zDegrees);
		matrix=matrix.multiply(rotation);
		matrix.translate(x,y,z);
		// The new object replaces the one registered under "matrix", so script reads see it.
		putByName("matrix",matrix);
		return matrix;
	}

	/**
	 * detach runs before name is reassigned, so it removes the node's previous name from its old
	 * parent; the node is then bound and becomes the first child.
	 */
	public void attach(String childName,SceneNode2 node)
	{
		putByName(childName,node);
		node.detach();
		node.activate();
		insertFirst(node);
		node.name=childName;
	}

	/**
	 * Pushes node onto the head of the child list; the node must already be unlinked from any
	 * other list.
	 */
	final void insertFirst(SceneNode2 node)
	{
		node.nextSibling=firstChild;
		node.prevSibling=null;
		if (firstChild!=null) {
			firstChild.prevSibling=node;
		}
		firstChild=node;
		node.parent=this;
	}

	/**
	 * Unlinks this node from its parent's name table and child list. Its own parent and sibling
	 * fields are left as they are, and insertFirst overwrites them when the node is attached
	 * again.
	 */
	public void detach()
	{
		if (name!=null) {
			if (parent.findByName(name)==this) {
				parent.deleteName(name);
			}
		}
		if (nextSibling!=null) {
			nextSibling.prevSibling=prevSibling;
		}
		UNLINK: {
			if (prevSibling!=null) {
				prevSibling.nextSibling=nextSibling;
				if (!Renderer.strictMode) break UNLINK;
			}
			// A node with no prevSibling is the first child, so the parent's firstChild moves on
			// to the next sibling.
			if (parent!=null) {
				parent.firstChild=nextSibling;
			}
		}
		// Models are unbound only for nodes that have a canvas.
		if (canvas!=null) {
			deactivate();
		}
	}

	ScriptObject toTypedValue(int minPrecedence)
	{
		return new StringValue(toString());
	}

	/**
	 * Builds a dotted path up to the nearest ancestor whose parent has a canvas. A root returns
	 * its bare name.
	 */
	public String toString()
	{
		if (parent!=null) {
			if (parent.canvas!=null) {
				return new StringBuffer().append(parent.canvas.toString()).append(".").append(name).toString();
			}
			return new StringBuffer().append(parent.toString()).append(".").append(name).toString();
		}
		return name;
	}

}
