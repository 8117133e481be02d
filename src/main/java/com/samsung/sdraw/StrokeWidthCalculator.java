/*
 * Computes a per-point stroke width for a StrokeSprite. setSprite must run first: it caches the
 * sprite, its thickness parameter and its paint stroke width as the base width. computeWidth turns
 * x and y into a speed factor, treating them as a vector whose length is the speed, and turns
 * pressure into a pressure factor. It then blends the two by thickness parameter, scales the
 * result by the base width, and smooths it against the sprite's last width. Histograms are filled
 * along the way when the sprite has statistics enabled.
 */
package com.samsung.sdraw;

import java.util.TreeMap;

class StrokeWidthCalculator {
    /**
     * Both histograms map a value truncated to two decimals to the number of times it occurred.
     * They are created lazily in setSprite and kept across later sprites.
     */
    public TreeMap<Float, Integer> speedHistogram;
    public TreeMap<Float, Integer> pressureHistogram;
    private StrokeSprite.ThicknessParameter thicknessParameter;
    private StrokeSprite sprite;
    private float baseWidth;

    /**
     * Must be called before computeWidth, which reads these cached fields and the sprite itself.
     */
    public void setSprite(StrokeSprite sprite) {
        this.sprite = sprite;
        this.thicknessParameter = sprite.getThicknessParameter();
        this.baseWidth = sprite.getPaint().getStrokeWidth();
        if (sprite.isStatisticsEnabled()) {
            if (this.speedHistogram == null) {
                this.speedHistogram = new TreeMap<>();
            }

            if (this.pressureHistogram == null) {
                this.pressureHistogram = new TreeMap<>();
            }
        }
    }

    public float computeWidth(float x, float y, long time, float pressure) {
        return computeSmoothedWidth(computeSpeedFactor(x, y, time), computePressureFactor(pressure), x, y);
    }

    /**
     * With SpeedAndPressure on a non-Zenbrush sprite, speed 0.6, pressure 1.0 and base width 4
     * give 0.8 × 4 = 3.2. For a Zenbrush sprite with speed 0.5, the result is (0.25 + 1.5) / 2 × 4
     * = 3.5.
     */
    private float applyThicknessParameter(float speedFactor, float pressureFactor) {
        switch (this.thicknessParameter) {
            case Constant:
                pressureFactor = 1.0F;
                break;
            case Speed:
                pressureFactor = speedFactor;
                break;
            case Pressure:
                break;
            case SpeedAndPressure:
                if (this.sprite.getType() == StrokeSprite.Type.Zenbrush) {
                    // slow strokes keep the pressure factor unchanged
                    if (!(speedFactor < 0.35D)) {
                        if (speedFactor < 0.7D) {
                            pressureFactor = (speedFactor * 0.5F + pressureFactor * 1.5F) / 2.0F;
                        } else {
                            pressureFactor = (speedFactor + pressureFactor) / 2.0F;
                        }
                    }
                } else {
                    pressureFactor = (speedFactor + pressureFactor) / 2.0F;
                }
                break;
            default:
                pressureFactor = 0.0F;
        }

        return pressureFactor * this.baseWidth;
    }

    /**
     * For the first point, the width is seeded from fixed factors, and the pressure is compared
     * against 0.6·bound[1] + 0.4·bound[2]. Every result is floored at the larger of 1 and a tenth
     * of the paint stroke width.
     */
    private float computeSmoothedWidth(float speedFactor, float pressureFactor, float currX, float currY) {
        float result;
        if (this.sprite.getPathPoints().size() == 0) {
            // first point: seed the width from fixed factors
            float base = 0.5F;
            if (pressureFactor > this.sprite.getPressureBounds()[1] * 0.6F + this.sprite.getPressureBounds()[2] * 0.4F) {
                base = 0.6F;
            } else if (this.sprite.getType() != StrokeSprite.Type.Brush) {
                pressureFactor = 0.5F;
            } else {
                pressureFactor = 0.4F;
                base = 0.4F;
            }

            result = applyThicknessParameter(base, pressureFactor);
        } else {
            // limit how far the width may move away from the previous width
            float maxDelta = 1.0F;
            if (this.sprite.getType() == StrokeSprite.Type.Zenbrush) {
                maxDelta = (float) Math.sqrt(currX * currX + currY * currY) / 10.0F;
                if (maxDelta > 20.0F) {
                    maxDelta = 20.0F;
                }
            }
            float previousWidth = this.sprite.getLastWidth();
            float smoothedWidth = applyThicknessParameter(speedFactor, pressureFactor);
            float meanWidth = (smoothedWidth + previousWidth) / 2.0F;
            if (Math.abs(previousWidth - meanWidth) > maxDelta) {
                result = maxDelta * (previousWidth > meanWidth ? -1 : 1) + previousWidth;
            } else {
                // When the width shrinks within the limit and the previous width is below
                // maxDelta, it drops by 0.5 instead of taking the mean. For example, a previous
                // width of 0.8 becomes 0.3, which the final floor then raises.
                result = previousWidth > meanWidth && previousWidth < maxDelta ? -0.5F + previousWidth : meanWidth;
            }
        }
        return Math.max(Math.max(1.0F, this.sprite.getPaint().getStrokeWidth() / 10.0F), result);
    }

    /**
     * An input of (0,0) returns 0.1 and skips both the histogram and sprite.speedFactor.
     * Otherwise, the length is clamped to bounds[0]..bounds[3]. For non-Zenbrush types, lengths
     * below highSpeed give 1, and above it the factor falls linearly from 1.0 to 0.2 at maxSpeed,
     * so a length of 20 with high 10 and max 30 gives 0.6. Zenbrush falls from 0.6 to 0.1 instead.
     */
    private float computeSpeedFactor(float currX, float currY, long currTime) {
        float returnValue;
        if (currX == 0.0F && currY == 0.0F) {
            returnValue = 0.1F;
        } else {
            float[] speedBounds = this.sprite.getSpeedBounds();
            float minSpeed = speedBounds[0];
            float lowSpeed = speedBounds[1];
            float highSpeed = speedBounds[2];
            float maxSpeed = speedBounds[3];
            float speedLength = (float) Math.max(minSpeed, Math.min(Math.sqrt(currX * currX + currY * currY), maxSpeed));
            if (this.sprite.getType() == StrokeSprite.Type.Zenbrush) {
                if (speedLength < lowSpeed) {
                    returnValue = 1.0F;
                } else if (speedLength < highSpeed) {
                    returnValue = 0.6F;
                } else {
                    returnValue = 0.5F - (speedLength - highSpeed) / (maxSpeed - highSpeed) * 0.5F + 0.1F;
                }
            } else if (speedLength < lowSpeed) {
                returnValue = 1.0F;
            } else if (speedLength < highSpeed) {
                returnValue = 1.0F;
            } else {
                returnValue = 0.8F - (speedLength - highSpeed) / (maxSpeed - highSpeed) * 0.8F + 0.2F;
            }

            if (this.sprite.isStatisticsEnabled() && speedHistogram != null) {
                int count = 0;
                // The value is truncated to two decimals, so 3.14159 is counted under 3.14.
                speedLength = (int)(speedLength * 100.0F) / 100.0F;
                if (speedHistogram.containsKey(speedLength)) {
                    count = speedHistogram.get(speedLength).intValue();
                }

                speedHistogram.put(speedLength, count + 1);
            }

            this.sprite.speedFactor = returnValue;
        }

        return returnValue;
    }

    /**
     * A pressure of zero gives 0.1. Hand input ignores the pressure value and uses a fixed factor
     * per type. Otherwise, the pressure is clamped to bounds[0]..bounds[3] and mapped linearly
     * within three bands. For example, a default type with bounds 0, 0.2, 0.6 and 1.0 at pressure
     * 0.4 gives 0.95.
     */
    private float computePressureFactor(float pressure) {
        float factor = 0.1F;
        if (pressure != 0.0F) {
            if (this.sprite.getInputMethod() == StrokeSprite.InputMethod.Hand) {
                if (this.sprite.getType() == StrokeSprite.Type.Brush) {
                    factor = 1.2F;
                } else if (this.sprite.getType() == StrokeSprite.Type.Zenbrush) {
                    factor = 0.9F;
                } else {
                    factor = 1.0F;
                }
            } else {
                float[] val = this.sprite.getPressureBounds();
                float minPressure = val[0];
                float lowPressure = val[1];
                float middlePressure = val[2];
                float highPressure = val[3];
                pressure = Math.max(minPressure, Math.min(highPressure, pressure));
                if (this.sprite.getType() == StrokeSprite.Type.Brush) {
                    if (pressure < lowPressure) {
                        factor = 0.6F + (pressure - minPressure) / (lowPressure - minPressure) * 0.3F;
                    } else if (pressure < middlePressure) {
                        factor = 0.9F + 0.1F * ((pressure - lowPressure) / (middlePressure - lowPressure));
                    } else {
                        factor = 1.0F + (pressure - middlePressure) / (highPressure - middlePressure) * 0.3F;
                    }
                } else if (this.sprite.getType() == StrokeSprite.Type.Zenbrush) {
                    if (pressure < lowPressure) {
                        factor = 0.05F + (pressure - minPressure) / (lowPressure - minPressure) * 0.7F;
                    } else if (pressure < middlePressure) {
                        factor = 0.8F + (pressure - lowPressure) / (middlePressure - lowPressure) * 0.3F;
                    } else {
                        factor = 1.0F + (pressure - middlePressure) / (highPressure - middlePressure) * 0.3F;
                    }
                } else if (pressure < lowPressure) {
                    factor = 0.1F + (pressure - minPressure) / (lowPressure - minPressure) * 0.5F;
                } else if (pressure < middlePressure) {
                    factor = 0.9F + 0.1F * ((pressure - lowPressure) / (middlePressure - lowPressure));
                } else {
                    factor = 1.0F + (pressure - middlePressure) / (highPressure - middlePressure) * 0.2F;
                }

                if (this.sprite.isStatisticsEnabled() && pressureHistogram != null) {
                    int count = 0;
                    // Uses the same two-decimal truncation as the speed histogram.
                    pressure = (int) (pressure * 100.0F) / 100.0F;
                    if (pressureHistogram.containsKey(pressure)) {
                        count = pressureHistogram.get(pressure).intValue();
                    }

                    pressureHistogram.put(pressure, count + 1);
                }
            }
        }

        return factor;
    }
}
