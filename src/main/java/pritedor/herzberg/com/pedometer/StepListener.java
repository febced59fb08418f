/*
 * Receives a call from StepDetector with the timestamp of each detected step.
 */
package pritedor.herzberg.com.pedometer;

interface StepListener {
    void onStep(long timeNS);
}
