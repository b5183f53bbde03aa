/**
 * Produces sphere-map texture coordinates for each vertex group. draw looks up the group's
 * view-space position and normal through groupLinks, reflects the position against the normal,
 * normalises the reflection and scales its first two components into the texture's pixel range.
 * posIndex and normIndex keep the last indices read and are overwritten for every group.
 */
public class SphereMapper
extends Modifier2
{
    int posIndex;
    int normIndex;


    /**
     * For each group, groupLinks[group*2] indexes viewPositions and groupLinks[group*2+1] indexes
     * viewNormals. It writes two coordinates at texCoords[group*2].
     */
    void draw(final SceneNode2 sceneNode,
              final TriangleStripper stripper,
              final float[] texCoords,
              final MipmapTexture mipmapTexture)
    {
        final float[] viewPositions=sceneNode.viewPositions;
        final float[] viewNormals=sceneNode.viewNormals;
        final int[] groupLinks=stripper.groupLinks;
        // Half sizes, rounded down by the shift, map the -1..1 range of a normalised component
        // onto 0..width and 0..height.
        final int halfWidth=mipmapTexture.width3 >> 1;
        final int halfHeight=mipmapTexture.height3 >> 1;
        int group=0;
        boolean checkGroup=!Renderer.strictMode;
        while(true)
        {
            if(checkGroup)
            {
                if(group >= stripper.groupCount)
                {
                    return;
                }
                checkGroup = false;
                continue;
            }
            final int link=group * 2;
            int out=group * 2;
            this.posIndex = groupLinks[ link];
            final float px=viewPositions[this.posIndex];
            final float py=viewPositions[this.posIndex + 1];
            final float pz=viewPositions[this.posIndex + 2];
            final float negX=-px;
            this.normIndex = groupLinks[link + 1];
            final float nx=viewNormals[this.normIndex];
            final float ny=viewNormals[this.normIndex + 1];
            final float nz=viewNormals[this.normIndex + 2] - 1.0f;
            // Reflect the position about the normal and map the result onto the sphere texture.
            final float scale=2.0f * (ny * py + nx * negX + nz * pz) / (ny * ny + nx * nx + nz * nz);
            // The axes are swapped: the first reflected component starts from py and the second
            // from -px.
            final float rx=py - scale * ny;
            final float ry=negX - scale * nx;
            final float rz=pz - scale * nz;
            // Adding 0.1 keeps length at least 0.1, so the division never divides by zero and each
            // ratio stays strictly between -1 and 1.
            final float length=(float)Math.sqrt( rx * rx + ry * ry + rz * rz) + 0.1f;
            // Shifts the ratio from -1..1 to 0..2 and scales it by the half size; with halfWidth
            // 128, an rx of 0 gives 128.
            texCoords[ out++] = halfWidth * (rx / length + 1.0f);
            texCoords[ out++] = halfHeight * (ry / length + 1.0f);
            ++group;
            checkGroup = true;
        }
    }
}
