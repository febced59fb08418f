/*
 * Static helpers over float arrays: the sum of the elements, the Euclidean length, and a
 * three-element dot product.
 */
package pritedor.herzberg.com.pedometer;

class VectorMath {

    // math functions for arrays
    static float sum(float[] array) {
        float retval = 0;
        for (int i = 0; i < array.length; i++) {
            retval += array[i];
        }
        return retval;
    }

    public static float dot(float[] a, float[] b) {
        // Reads only indices 0 to 2; later elements are ignored.
        return a[0]*b[0] + a[1]*b[1] + a[2]*b[2];
    }

    static float magnitude(float[] array) {
        float retval = 0;
        for (int i = 0; i < array.length; i++) {
            retval += array[i] * array[i];
        }
        retval = (float) Math.sqrt(retval);
        return retval;
    }

}
