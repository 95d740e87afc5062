// Stand-in for jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter of GPUImage for Android
// 2.1.0, whose renderer needs OpenGL ES 2.0, which this host lacks.
package jp.co.cyberagent.android.gpuimage.filter;

/**
 * A GPUImage filter: a vertex and a fragment shader and the uniform values set for them. With no
 * OpenGL ES here no renderer initialises the filter and nothing compiles or draws its shaders:
 * there is no program (0) and uniform values have no program to go to.
 */
public class GPUImageFilter {
    public static final String NO_FILTER_VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "\n"
            + "varying vec2 textureCoordinate;\n"
            + "\n"
            + "void main()\n"
            + "{\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";

    /**
     * Both shader sources are dropped, while GPUImage's filter keeps them for onInit to compile.
     */
    public GPUImageFilter(String vertexShader, String fragmentShader) {
    }

    /**
     * Where the renderer would compile the shaders into the filter's program.
     */
    public void onInit() {
    }

    /**
     * Where the renderer would tell the filter the size of its output.
     */
    public void onOutputSizeChanged(int width, int height) {
    }

    public int getProgram() {
        return 0;
    }

    protected void setFloat(int location, float floatValue) {
    }

    protected void setFloatVec2(int location, float[] arrayValue) {
    }
}
