/*
 * Checks the camera's touch controls against one fixed pose: the setup snaps to it with drift at
 * zero and runs one update, so every test starts at rest. The helpers read yaw and pitch back from
 * the camera's eye, target and focusDistance fields rather than from its inputs. Each test feeds
 * drags, pinches and releases, then calls update before checking limits, the return to the pose,
 * throws and ignored input.
 */
package com.solsarex.port.s4l.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * One 60 Hz frame, the step every update in these tests uses.
     */
    private static final float DT = 1f / 60f;
    private Camera camera;

    @Before
    public void still() {
        camera = new Camera();
        // With drift at zero, idle updates have nothing to add, and the checks that yaw stays at
        // exactly 0 rely on it.
        camera.setDrift(0f);
        // The tests measure against this pose as focus distance 4, yaw 0 and pitch 10.
        camera.snapTo(new Camera.Pose(0f, 1f, 0f, 4f, 0f, 10f, 36f));
        camera.update(DT, 1.5f);
    }

    private float yaw() {
        // Horizontal angle of the eye around the target in degrees, 0 when the eye sits straight
        // along +z; a positive x offset gives positive yaw.
        return (float) Math.toDegrees(Math.atan2(camera.eye[0] - camera.target[0], camera.eye[2] - camera.target[2]));
    }

    private float pitch() {
        // Assumes focusDistance is the eye-target distance: a rise of about 0.6946 at distance 4
        // gives asin(0.1736), or 10 degrees.
        return (float) Math.toDegrees(Math.asin((camera.eye[1] - camera.target[1]) / camera.focusDistance));
    }

    /**
     * One gesture: press, repeat the same delta, then one update so the fields reflect it.
     */
    private void drag(float dx, float dy, int times) {
        camera.touchDown();
        for (int i = 0; i < times; i++) camera.drag(dx, dy);
        camera.update(DT, 1.5f);
    }

    @Test
    public void panTiltAndZoomStopAtTheirLimits() {
        // Yaw window 55 each way; the rubber band lets the last quarter fade to nothing.
        drag(-0.01f, 0f, 400);
        // 400 steps of -0.01 overshoot the window, and a negative dx turns yaw positive; the lower
        // bound allows for the rubber band easing off short of 55.
        assertTrue(yaw() > 50f && yaw() < 55.01f);
        drag(0.01f, 0f, 800);
        assertTrue(yaw() < -50f && yaw() > -55.01f);
        // Tilt from the pose's 10: 22 up, 14 down.
        drag(0f, 0.01f, 400);
        // Tilt bounds are the pose's 10 plus 22 and minus 14, so 32 and -4.
        assertTrue(pitch() > 29f && pitch() < 32.01f);
        drag(0f, -0.01f, 800);
        assertTrue(pitch() < -2f && pitch() > -4.01f);
        // Zoom: 0.45x closer at most, 1.3x farther at most.
        for (int i = 0; i < 10; i++) camera.pinch(5f);
        camera.update(DT, 1.5f);
        assertEquals(4f * 0.45f, camera.focusDistance, 1e-3f);
        for (int i = 0; i < 10; i++) camera.pinch(0.2f);
        camera.update(DT, 1.5f);
        assertEquals(4f * 1.3f, camera.focusDistance, 1e-3f);
    }

    @Test
    public void letGoReturnsToThePose() {
        drag(-0.01f, 0.01f, 30);
        camera.pinch(2f);
        camera.touchUp();
        camera.update(DT, 1.5f);
        assertTrue(camera.moving());
        assertTrue(Math.abs(yaw()) > 10f && camera.focusDistance < 3f);
        // Still held during the return delay.
        for (int i = 0; i < 60; i++) camera.update(DT, 1.5f);
        assertTrue(Math.abs(yaw()) > 10f);
        // Ten more seconds, enough for the return to settle within 0.05 degrees.
        for (int i = 0; i < 600; i++) camera.update(DT, 1.5f);
        assertEquals(0f, yaw(), 0.05f);
        assertEquals(10f, pitch(), 0.05f);
        assertEquals(4f, camera.focusDistance, 0.01f);
        assertFalse(camera.moving());
    }

    @Test
    public void aThrowNeedsAMovingFingerAndEndsAtASnap() {
        // Held still for a second before letting go: no throw.
        drag(-0.01f, 0f, 30);
        // A second of holding still before release leaves no speed to throw, so yaw stays within
        // 0.5 of where it was held.
        for (int i = 0; i < 60; i++) camera.update(DT, 1.5f);
        float held = yaw();
        camera.touchUp();
        for (int i = 0; i < 30; i++) camera.update(DT, 1.5f);
        assertEquals(held, yaw(), 0.5f);
        // A throw still coasting ends at a snap.
        drag(0.01f, 0f, 30);
        camera.touchUp();
        // The snap comes while the throw is still coasting and wins within half a second.
        camera.snapTo(new Camera.Pose(0f, 1f, 0f, 4f, 0f, 10f, 36f));
        for (int i = 0; i < 30; i++) camera.update(DT, 1.5f);
        assertEquals(0f, yaw(), 0.05f);
    }

    @Test
    public void withoutUserControlInputIsIgnored() {
        // Every input below is sent with control off; yaw and distance must stay at the pose.
        camera.setUserControl(false);
        drag(-0.01f, 0.01f, 100);
        camera.pinch(5f);
        camera.update(DT, 1.5f);
        assertEquals(0f, yaw(), 1e-3f);
        assertEquals(4f, camera.focusDistance, 1e-3f);
    }
}
