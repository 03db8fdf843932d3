/*
 * Simulates haze as a density that eases toward 1 while emitting and toward 0 otherwise, plus a
 * slowly filling, slowly decaying mass, advanced by wall-clock deltas through tick.
 */
package com.welritia.app;

/** Aerosol state advanced by elapsed time. */
final class HazerSession {
  float phase = 9f, density, mass, age;
  boolean emitting;
  private long updated = -1;

  void advance(float seconds, HazerPreferences preferences) {
    if (seconds <= 0f) return;
    phase += seconds * (.35f + preferences.speed * .02f);
    float target = emitting ? 1f : 0f;
    density += (target - density) * (1f - (float) Math.exp(-seconds * (emitting ? .65f : .7f)));
    if (emitting || density > 0f) age += seconds;
    if (!emitting && density < .004f) {
      density = 0f;
      age = 0f;
    }
    if (emitting) {
      // With output 10 and fillSpeed 100, mass grows about 0.003 per second, capped at 4.6.
      float rate = (.018f + preferences.output * .062f / 100f) / 8f;
      mass = Math.min(4.6f, mass + seconds * rate * (preferences.fillSpeed / 100f));
    } else {
      mass *= (float) Math.exp(-seconds * .025f);
      if (mass < .002f) mass = 0f;
    }
  }

  void tick(long nowMillis, HazerPreferences preferences) {
    // The first call only records the time; mark resets the clock so that a gap is skipped rather
    // than simulated.
    if (updated >= 0 && nowMillis > updated) advance((nowMillis - updated) / 1000f, preferences);
    updated = nowMillis;
  }

  void mark(long nowMillis) { updated = nowMillis; }

  void emitting(boolean enabled) {
    if (enabled && !emitting && density == 0f) age = 0f;
    emitting = enabled;
  }

  float reach() { return Math.min(1.5f, age * .02782609f); }
}
