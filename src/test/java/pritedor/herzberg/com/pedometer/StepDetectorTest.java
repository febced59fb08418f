package pritedor.herzberg.com.pedometer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class StepDetectorTest {

    private static final long MS = 1_000_000L;

    @Test
    public void sensitivityOutside15To125FallsBackTo50() {
        // Ten samples raised by d lift the summed differences to 8.9 d: 44.5 for 5, 53.4 for 6.
        assertEquals(0, steps(10, 20 * MS, signal(10, 5f)).size());
        assertEquals(1, steps(10, 20 * MS, signal(10, 6f)).size());
        assertEquals(0, steps(130, 20 * MS, signal(10, 5f)).size());
        assertEquals(1, steps(130, 20 * MS, signal(10, 6f)).size());
        assertEquals(1, steps(15, 20 * MS, signal(10, 2f)).size());
        assertEquals(0, steps(125, 20 * MS, signal(10, 6f)).size());
    }

    @Test
    public void oneStepPerRisingCrossingAndAtMostOnePerQuarterSecond() {
        // Held for 25 samples, the sum stays above 50 for about 0.4 s: still one step.
        assertEquals(1, steps(50, 20 * MS, signal(25, 10f)).size());
        // Two pulses whose crossings lie about 0.85 s apart, then about 0.21 s apart.
        assertEquals(2, steps(50, 20 * MS, signal(10, 10f, 10f)).size());
        assertEquals(1, steps(50, 5 * MS, signal(10, 10f, 10f)).size());
    }

    @Test
    public void vectorMath() {
        assertEquals(6f, VectorMath.sum(new float[]{1, 2, 3}), 0f);
        assertEquals(32f, VectorMath.dot(new float[]{1, 2, 3, 9}, new float[]{4, 5, 6, 9}), 0f);
        assertEquals(5f, VectorMath.magnitude(new float[]{3, 4}), 0f);
        assertEquals(0f, VectorMath.magnitude(new float[0]), 0f);
    }

    /** The times of the steps found in samples of z taken every dtNs from 1 s on. */
    private static List<Long> steps(float sensitivity, long dtNs, float[] z) {
        List<Long> steps = new ArrayList<>();
        StepDetector detector = new StepDetector();
        detector.configure(steps::add, sensitivity);
        for (int i = 0; i < z.length; i++) {
            detector.processSample(1000 * MS + i * dtNs, 0f, 0f, z[i]);
        }
        return steps;
    }

    /** 50 samples of gravity, then for each pulse: length samples raised by it and 30 of gravity. */
    private static float[] signal(int length, float... pulses) {
        float[] z = new float[50 + pulses.length * (length + 30)];
        java.util.Arrays.fill(z, 9.81f);
        for (int p = 0; p < pulses.length; p++) {
            for (int i = 0; i < length; i++) {
                z[50 + p * (length + 30) + i] += pulses[p];
            }
        }
        return z;
    }
}
