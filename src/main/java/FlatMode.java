/** Shading mode for faces whose normal map marks them flat. */
class FlatMode extends ShadingMode {
}
