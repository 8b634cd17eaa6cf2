// The whole quad in one colour: the texture's at its centre.
precision mediump float;
uniform sampler2D uTexture;
uniform float uAlpha;

void main() {
    gl_FragColor = texture2D(uTexture, vec2(0.5, 0.5)) * uAlpha;
}
