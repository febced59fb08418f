package pritedor.herzberg.com.pedometer;

/**
 * Detects steps and notifies the listener (that implements StepListener).
 */
class StepDetector {
    private int numSamples = 0;
    private float[] accelX;
    private float[] accelY;
    private float[] accelZ;
    private int sampleWindow;
    private float threshold;
    private int numDiffs = 0;
    private int windowSize;
    private float[] recentDiffs;
    private long lastStepTime;
    private float lastAverage;
    private StepListener listener;

    /**
     * These ring buffers hold the last 50 samples and the last 10 differences.
     */
    public StepDetector() {
        this.accelX = new float[50];
        this.accelY = new float[50];
        this.accelZ = new float[50];
        this.sampleWindow = 50;
        this.windowSize = 10;
        this.recentDiffs = new float[10];
        this.lastStepTime = 0;
        this.lastAverage = 0;
    }
    void processSample(long timeNS, float x, float y, float z) {
        float[] currentSample = {x, y, z};
        numSamples++;//счетчик семплов
        // numSamples is incremented before indexing, so the first sample lands in slot 1. Dividing
        // by min(numSamples, 50) keeps the mean correct while unfilled slots are still zero.
        accelX[numSamples % sampleWindow] = currentSample[0];
        accelY[numSamples % sampleWindow] = currentSample[1];
        accelZ[numSamples % sampleWindow] = currentSample[2];

        float[] average = {
                VectorMath.sum(accelX) / Math.min(numSamples, sampleWindow),
                VectorMath.sum(accelY) / Math.min(numSamples, sampleWindow),
                VectorMath.sum(accelZ) / Math.min(numSamples, sampleWindow)
        };
        // The mean vector is normalized to a unit direction. currentDiff is the current sample's
        // component along that direction minus the mean's length. An all-zero mean yields NaN, and
        // no step can fire until that NaN leaves the 10-slot window.
        float averageMagnitude = VectorMath.magnitude(average);
        average[0] /= averageMagnitude;
        average[1] /= averageMagnitude;
        average[2] /= averageMagnitude;
        float currentDiff = VectorMath.dot(average, currentSample) - averageMagnitude;//вычисляем учредненное растояние

        ++numDiffs;
        recentDiffs[numDiffs % windowSize] = currentDiff;//заполняем массив-окно

        float sum_recentDiffs = VectorMath.sum(recentDiffs);

        // Only a rising crossing of the threshold counts, so a sum that stays above it fires once.
        if (sum_recentDiffs > threshold && lastAverage <= threshold) {//если сумма диференциалов превышает порог, и предыдущее значение было меньше порога
            // This caps detection at four steps per second.
            if(timeNS - lastStepTime > 250000000) {//если с момента прошлого шага прошло больше 0.25сек.
                listener.onStep(timeNS);
                lastStepTime = timeNS;
            }
        }
        lastAverage = sum_recentDiffs;
    }

    /** Configures step notifier
     * @param listener - reference to class that implements StepListener
     * @param value - sensitivity threshold; values outside 15..125 fall back to the default of 50
     */
    void configure(StepListener listener, float value) {
        this.listener = listener;
        if (value < 15 || value > 125) {
            this.threshold = 50;
        } else {
            this.threshold = value;
        }
    }
}
