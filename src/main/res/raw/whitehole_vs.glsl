// Pushes the mesh away from the hole centre: by uDistortRadius at the centre, by nothing from
// uDistortRadius + uBaseRadius out, so the image keeps its order.
uniform mat4 uMVPMatrix;
uniform vec2 uCenter;
uniform float uDistortRadius;
uniform float uBaseRadius;
attribute vec4 aPosition;
attribute vec2 aTexCoord;
varying vec2 vTexCoord;
varying vec2 vOffset;

void main() {
    vec2 offset = aPosition.xy - uCenter;
    float dist = length(offset);
    float push = uDistortRadius * max(0.0, 1.0 - dist / (uDistortRadius + uBaseRadius));
    vOffset = offset + offset / max(dist, 0.0001) * push;
    vTexCoord = aTexCoord;
    gl_Position = uMVPMatrix * vec4(uCenter + vOffset, aPosition.z, 1.0);
}
