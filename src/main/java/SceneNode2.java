class SceneNode2 extends ScriptObject
{
	static int instanceCount=0;

	Rasterizer renderState;
	MipmapTexture texture;
	Canvas context2;
	AffineTransform viewport;
	Bounds bounds;
	String name;
	MeshBuilder model;
	boolean modified=false;
	protected float[] matrixValues;
	SceneNode2 parent;
	SceneNode2 firstChild;
	SceneNode2 nextSibling;
	SceneNode2 prevSibling;
	protected Matrix43 matrix;
	protected Matrix43 scaleMatrix;
	protected Matrix43 worldMatrix;
	float fovTangent=(float)(Math.tan(0.46));
	protected Matrix43 localMatrix;
	boolean visible=true;
	int lastParentVersion=-1;
	int lastModelVersion=-1;
	int maxVertexCount;
	float scaleX=1.0F;
	float scaleY=1.0F;
	float scaleZ=1.0F;
	float[] normalBuffer;
	float[] uvBuffer;
	float[] vertexBuffer;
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
	static SceneNode2 rootNode=new SceneNode2();

	/**
	 * The scale is kept out of matrix in scaleMatrix, and worldMatrix starts as the same object as
	 * matrix.
	 */
	public SceneNode2()
	{
		super.kind=10;
		matrix=new Matrix43();
		putByName("matrix",matrix);
		scaleMatrix=new Matrix43();
		worldMatrix=matrix;
		matrixValues=new float[24];
		instanceIndex=instanceCount;
		instanceCount++;
	}

	ScriptObject getNil()
	{
		return rootNode;
	}

	void render(SceneNode2 params,boolean flashRendering)
	{
		boolean cacheTextures=context2.findByName("objectTrackingEnabled").isTruthy();
		if (cacheTextures!=objectTracking) {
			objectTracking=!objectTracking;
			renderState.trackCoverage=objectTracking;
		}
		// X and Y are swapped here and divided by 4. updateBounds swaps them back and multiplies
		// by 4.
		renderState.centerY=viewport.translateX/4.0F;
		renderState.centerX=viewport.translateY/4.0F;
		Bounds tile=((ScriptObject)context2).context.owner.nodes.finalTransform.transformRect(((ScriptObject)context2).context.zone);
		renderState.focalLength=(tile.xMax-tile.xMin)/8.0F;
		renderState.focalLengthY=(tile.yMax-tile.yMin)/8.0F;
		if (renderState.rasterize(this,params,flashRendering)) {
			// Invalidate both the old and the new screen area
			context2.nodes.dirtyRegion.add(bounds);
			updateBounds();
			context2.nodes.dirtyRegion.add(bounds);
			context2.nodes.edgeList=null;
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
	 * Counts all descendants, not this node.
	 */
	int countNodes()
	{
		boolean snap=Renderer.strictMode;

		int n=0;
		SceneNode2 nextChild=firstChild;
		boolean check=!snap;
		while (true) {
			int total;
			if (check) {
				if (nextChild!=null) {
					check=false;
					continue;
				}
				total=n;
				if (!snap) return total;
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
	 * Writes descendants in pre-order starting at index and returns the next free index. list
	 * needs countNodes() free slots from index.
	 */
	int collectNodes(SceneNode2[] list,int index)
	{
		boolean snap=Renderer.strictMode;

		SceneNode2 nextChild=firstChild;
		boolean check=!snap;
		while (true) {
			int next;
			if (check) {
				if (nextChild!=null) {
					check=false;
					continue;
				}
				next=index;
				if (!snap) return next;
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
	 * Children are updated first. This node only rebinds and marks a write when its flag actually
	 * changes.
	 */
	final void setVisible(boolean visible2)
	{
		boolean snap=Renderer.strictMode;

		SceneNode2 child=firstChild;
		boolean check=!snap;
		while (true) {
			if (check) {
				if (child==null) {
					if (visible2!=visible) {
						visible=visible2;
						if (visible) {
							activateModel();
							if (snap) deactivateModel();
						} else deactivateModel();
						markWrite();
					}
					return;
				}
				check=false;
				continue;
			}
			child.setVisible(visible2);
			child=child.nextSibling;
			check=true;
		}
	}

	/**
	 * Depth first: children before this node.
	 */
	final void activate()
	{
		boolean snap=Renderer.strictMode;

		SceneNode2 child=firstChild;
		boolean check=!snap;
		while (true) {
			if (check) {
				if (child!=null) {
					check=false;
					continue;
				}
				activateModel();
				if (!snap) return;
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
		boolean snap=Renderer.strictMode;

		SceneNode2 child=firstChild;
		boolean check=!snap;
		while (true) {
			if (check) {
				if (child!=null) {
					check=false;
					continue;
				}
				deactivateModel();
				if (!snap) return;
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
	 * The parent is updated first so its readStamp is current. The markRead calls reset the
	 * modified flags, so a repeat call returns false until something changes.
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
				// World = local times parent world, with the scale applied before both. A root
				// node's worldMatrix is matrix itself, without the scale.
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
	 * maxVertexCount only grows. Buffers are reallocated only when the model's readStamp changes.
	 */
	int updateBuffers()
	{
		if (model!=null) {
			int max=model.updateStamp();
			if (max>maxVertexCount) {
				maxVertexCount=max;
			}
			int modelTransformVersion=model.readStamp;
			// Without its model the mesh has no buffers to size these by.
			if (modelTransformVersion!=lastModelVersion&&model.vertexBuffer!=null) {
				vertexBuffer=new float[model.vertexCount*3];
				normalBuffer=new float[model.vertexBuffer.count*3];
				uvBuffer=new float[model.vertexBuffer.count*3];
				lastModelVersion=modelTransformVersion;
			}
		}
		return maxVertexCount;
	}

	/**
	 * Children are destroyed first. The siblings that still link to this node are linked to each
	 * other instead.
	 */
	void destroy()
	{
		boolean snap=Renderer.strictMode;

		SceneNode2 child2=firstChild;
		boolean check=!snap;
		while (true) {
			SceneNode2 child;
			if (check) {
				if (child2!=null) {
					check=false;
					continue;
				}
				firstChild=null;
				child=this;
				if (!snap) {
					if (child.model!=null) {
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
					normalBuffer=null;
					uvBuffer=null;
					vertexBuffer=null;
					return;
				}
			} else {
				child2.destroy();
				child=child2.nextSibling;
			}
			child2=child;
			check=true;
		}
	}

	ScriptObject lookupNative(String name2)
	{
		if (name2.equals("_visible")) {
			return new BooleanValue(visible);
		}
		if (name2.equals("fieldOfView")) {
			// 114.59... is 360/PI: the full angle in degrees from the tangent of the half angle
			return new NumberValue((float)(114.59156036376953*(Math.atan(fovTangent))));
		}
		return null;
	}

	boolean validateWrite(String name2,ScriptObject value)
	{
		boolean snap=Renderer.strictMode;

		if (name2.equals("model")&&value.kind==14) {
			model=(MeshBuilder)(value);
			if (!snap) return true;
		}
		if (name2.equals("matrix")&&value.kind==12) {
			matrix=(Matrix43)(value);
			if (!snap) return true;
		}
		if (name2.equals("_visible")) {
			setVisible(value.isTruthy());
			return false;
		}
		if (name2.equals("fieldOfView")) {
			// fieldOfView is stored as the tangent of the half angle in radians. The default
			// tan(0.46) corresponds to 0.46*114.59 ≈ 52.7 degrees.
			fovTangent=(float)(Math.tan(value.toFloat()/114.59156F));
			return false;
		}
		return true;
	}

	public Matrix43 setTransform(float posX2,float posY2,float posZ2,float rotX2,float rotY2,float rotZ2,float scaleX2,float scaleY2,float scaleZ2)
	{
		posX=posX2;
		posY=posY2;
		posZ=posZ2;
		rotX=rotX2;
		rotY=rotY2;
		rotZ=rotZ2;
		scaleXValue=scaleX2;
		scaleYValue=scaleY2;
		scaleZValue=scaleZ2;
		// Rotation then translation go into matrix. The scale stays separate for updateTransform.
		scaleMatrix=new Matrix43(scaleXValue,0.0F,0.0F,0.0F,scaleYValue,0.0F,0.0F,0.0F,
				scaleZ2,0.0F,0.0F,0.0F);
		matrix=new Matrix43();
		Matrix43 rotation=new Matrix43();
		rotation.setRotationDegrees(rotX2,rotY2,rotZ2);
		matrix=matrix.multiply(rotation);
		matrix.translate(posX2,posY2,posZ2);
		putByName("matrix",matrix);
		return matrix;
	}

	/**
	 * The node is taken off its old parent before being linked here. Its name is set after the
	 * link.
	 */
	public void attach(String name2,SceneNode2 node)
	{
		putByName(name2,node);
		node.detach();
		node.activate();
		insertFirst(node);
		node.name=name2;
	}

	/**
	 * New children go to the head of the list, so children are walked in reverse attach order.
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
	 * The name entry is touched only while the parent still maps it to this node. With no previous
	 * sibling this node is the first child, so the parent's head advances. The node's own parent
	 * and sibling fields are kept.
	 */
	public void detach()
	{
		if (name!=null) {
			if (parent.findByName(name)==this) {
				parent.lookupName(name);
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
			if (parent!=null) {
				parent.firstChild=nextSibling;
			}
		}
		if (context2!=null) {
			deactivate();
		}
	}

	ScriptObject toTypedValue(int minPrecedence)
	{
		return new StringValue(toString());
	}

	/**
	 * Builds a dotted path up to the nearest ancestor whose parent has a context2. A root returns
	 * its bare name.
	 */
	public String toString()
	{
		if (parent!=null) {
			if (parent.context2!=null) {
				return new StringBuffer().append(parent.context2.toString()).append(".").append(name).toString();
			}
			return new StringBuffer().append(parent.toString()).append(".").append(name).toString();
		}
		return name;
	}

}
