package com.albeno.zjzmlp.util;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Skin smoothing for the photo preview: an edge-keeping (bilateral) blur over a 7x7 neighbourhood,
 * applied where the colour reads as skin, plus a slight brightening. Nothing touches GL until the
 * GPUImage renderer initialises the filter.
 */
public class BeautyFilter extends GPUImageFilter {

    private static final String BEAUTY_FRAGMENT_SHADER = ""
            + "precision highp float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform vec2 singleStepOffset;\n"
            + "uniform float smoothLevel;\n"
            + "uniform float brightLevel;\n"
            + "\n"
            + "float skinMask(vec3 c) {\n"
            + "    float cb = 0.5 - 0.168736 * c.r - 0.331264 * c.g + 0.5 * c.b;\n"
            + "    float cr = 0.5 + 0.5 * c.r - 0.418688 * c.g - 0.081312 * c.b;\n"
            + "    float inCb = smoothstep(0.26, 0.31, cb) * (1.0 - smoothstep(0.49, 0.54, cb));\n"
            + "    float inCr = smoothstep(0.49, 0.53, cr) * (1.0 - smoothstep(0.67, 0.71, cr));\n"
            + "    return inCb * inCr;\n"
            + "}\n"
            + "\n"
            + "void main() {\n"
            + "    vec4 centralColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec3 sum = centralColor.rgb;\n"
            + "    float weightSum = 1.0;\n"
            + "    for (int x = -3; x <= 3; x++) {\n"
            + "        for (int y = -3; y <= 3; y++) {\n"
            + "            if (x == 0 && y == 0) {\n"
            + "                continue;\n"
            + "            }\n"
            + "            vec2 offset = vec2(float(x), float(y)) * singleStepOffset;\n"
            + "            vec3 sampleColor = texture2D(inputImageTexture, textureCoordinate + offset).rgb;\n"
            + "            vec3 diff = sampleColor - centralColor.rgb;\n"
            + "            float spatialWeight = exp(-float(x * x + y * y) / 8.0);\n"
            + "            float rangeWeight = exp(-dot(diff, diff) / 0.02);\n"
            + "            float weight = spatialWeight * rangeWeight;\n"
            + "            sum += sampleColor * weight;\n"
            + "            weightSum += weight;\n"
            + "        }\n"
            + "    }\n"
            + "    vec3 smoothColor = sum / weightSum;\n"
            + "    vec3 result = mix(centralColor.rgb, smoothColor, smoothLevel * skinMask(centralColor.rgb));\n"
            + "    result = result + brightLevel * result * (1.0 - result);\n"
            + "    gl_FragColor = vec4(clamp(result, 0.0, 1.0), centralColor.a);\n"
            + "}\n";

    /**
     * Neighbour samples are this many pixels apart, so the 7x7 window covers about 13x13 pixels.
     */
    private static final float SAMPLE_SPREAD = 2.0f;
    private static final float SMOOTH_LEVEL = 0.8f;
    private static final float BRIGHT_LEVEL = 0.15f;

    private int singleStepOffsetLocation;
    private int smoothLevelLocation;
    private int brightLevelLocation;

    public BeautyFilter() {
        super(NO_FILTER_VERTEX_SHADER, BEAUTY_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        singleStepOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "singleStepOffset");
        smoothLevelLocation = GLES20.glGetUniformLocation(getProgram(), "smoothLevel");
        brightLevelLocation = GLES20.glGetUniformLocation(getProgram(), "brightLevel");
        setFloat(smoothLevelLocation, SMOOTH_LEVEL);
        setFloat(brightLevelLocation, BRIGHT_LEVEL);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        setFloatVec2(singleStepOffsetLocation, new float[]{SAMPLE_SPREAD / width, SAMPLE_SPREAD / height});
    }
}
