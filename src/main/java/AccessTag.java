/**
 * Empty marker type taken by the EdgeList and EdgeNode constructors; shown callers pass null.
 */
class AccessTag
{
}
