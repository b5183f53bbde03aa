/** Shading mode for faces whose texture marks them smooth. */
class SmoothMode extends ShadingMode {
}
