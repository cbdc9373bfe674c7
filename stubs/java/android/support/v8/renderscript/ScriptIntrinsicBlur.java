/*
 * Stand-in for the support RenderScript ScriptIntrinsicBlur (see RenderScript): a separable
 * Gaussian blur of the input's pixels, each channel on its own, with edges clamped.
 */
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
    private float radius = 5f;
    private Allocation input;

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    /**
     * @param radius greater than 0 and at most 25
     */
    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        int width = input.type.width;
        int height = input.type.height;
        float[] kernel = kernel(radius);
        int[] pass = new int[input.pixels.length];
        blur(input.pixels, pass, width, height, kernel, 1, width);
        blur(pass, output.pixels, width, height, kernel, width, 1);
    }

    public void destroy() {
    }

    private static float[] kernel(float radius) {
        int reach = (int) Math.ceil(radius);
        float sigma = 0.4f * radius + 0.6f;
        float[] kernel = new float[2 * reach + 1];
        float sum = 0;
        for (int i = -reach; i <= reach; i++) {
            kernel[i + reach] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += kernel[i + reach];
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        return kernel;
    }

    /**
     * Blurs along one direction: step is the distance between neighbours in that direction,
     * and lines the distance between the lines that run across it.
     */
    private static void blur(int[] in, int[] out, int width, int height, float[] kernel, int step, int lines) {
        int reach = kernel.length / 2;
        int length = step == 1 ? width : height;
        int count = step == 1 ? height : width;
        for (int line = 0; line < count; line++) {
            int start = line * lines;
            for (int i = 0; i < length; i++) {
                float a = 0, r = 0, g = 0, b = 0;
                for (int k = -reach; k <= reach; k++) {
                    int j = Math.min(length - 1, Math.max(0, i + k));
                    int pixel = in[start + j * step];
                    float w = kernel[k + reach];
                    a += w * (pixel >>> 24);
                    r += w * ((pixel >> 16) & 0xff);
                    g += w * ((pixel >> 8) & 0xff);
                    b += w * (pixel & 0xff);
                }
                out[start + i * step] = (Math.round(a) << 24) | (Math.round(r) << 16) | (Math.round(g) << 8) | Math.round(b);
            }
        }
    }
}
