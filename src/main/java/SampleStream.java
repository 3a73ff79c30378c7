/**
 * Plays a signed 8-bit sample array into an int mix buffer. It resamples by a signed fixed-point
 * rate with 8 fractional bits and scales by a level held in step. fillPixels is the entry point:
 * it picks a loop mode from loopCount and pingPong and calls mixForward or mixBackward up to a
 * loop or array boundary. At each crossing it wraps, reflects or ends playback, repeating until
 * the output range is full. mixForward and mixBackward first finish any pending level ramp
 * (remaining, stepDelta, endStep), then use a non-interpolating path when rate is exactly ±256
 * with no fraction and a linear-interpolating path otherwise. applyLevel applies the same position
 * and loop rules without writing output, and the synchronized methods share all this mutable
 * state.
 */
final class SampleStream extends AudioStream {
  
  /**
   * Mixes with a non-negative rate from outStart toward outEnd, stopping once position reaches
   * bound, and returns the next output index. During a ramp at most remaining outputs are mixed;
   * adding outStart before the call and subtracting the returned index after it lowers remaining
   * by exactly the outputs written. Example: remaining 100, outStart 20 and outEnd 50 give
   * chunkEnd 50, and if all 30 are written remaining becomes 120 - 50 = 70.
   */
  private final int mixForward(int[] out, int outStart, int bound, int outEnd, int volume) {
    int wave128 = 0;
    if(remaining > 0) {
      int chunkEnd = outStart + remaining;
      if(chunkEnd > outEnd) chunkEnd = outEnd;
      
      remaining += outStart;
      // Exactly one sample per output with no fractional position needs no blending, so the
      // unrolled integer-index path is used.
      if(rate == 256 && (position & 0xff) == 0) {
        outStart = mixInterpolatedBackward(((SoundSample)owner).samples, out, position, outStart, step, stepFraction, stepDelta, wave128, chunkEnd, bound, this);
      } else {
        // The volume argument fills the last parameter, the value blended with the final in-bound
        // sample.
        outStart = mixRampForwardScaled(wave128, wave128, ((SoundSample)owner).samples, out, position, outStart, step, stepFraction, stepDelta, wave128, chunkEnd, bound, this, rate, volume);
      }
      remaining -= outStart;
      // Ramp finished: endStep of Integer.MIN_VALUE stops the stream, so it unlinks and reports
      // the whole range as done. Otherwise the level settles at endStep and mixing goes on at a
      // constant level.
      if(remaining == 0) {
        if(endStep == Integer.MIN_VALUE) {
          unlink(true);
          return outEnd;
        } 
        
        step = endStep;
      } else {
        // Reached when the output range filled or bound was hit before the ramp ended.
        return outStart;
      }
    }
    
    if(rate == 256 && (position & 0xff) == 0) {
      return mixNearest(((SoundSample)owner).samples, out, position, outStart, step, wave128, outEnd, bound, this);
    }
    return mixRampBackward(wave128, wave128, ((SoundSample)owner).samples, out, position, outStart, step, wave128, outEnd, bound, this, rate, volume);
  }
  
  /**
   * Counterpart of mixForward for a negative rate: mixes while position stays at or above bound,
   * with the decrementing fast paths when rate is exactly -256 with no fraction and the same ramp
   * bookkeeping on remaining.
   */
  private final int mixBackward(int[] out, int outStart, int bound, int outEnd, int volume) {
    int wave128 = 0;
    if(remaining > 0) {
      int chunkEnd = outStart + remaining;
      if(chunkEnd > outEnd) chunkEnd = outEnd;
      
      remaining += outStart;
      if(rate == -256 && (position & 0xff) == 0) {
        outStart = mixInterpolated(((SoundSample)owner).samples, out, position, outStart, step, stepFraction, stepDelta, wave128, chunkEnd, bound, this);
      } else {
        outStart = mixRampBackwardScaled(wave128, wave128, ((SoundSample)owner).samples, out, position, outStart, step, stepFraction, stepDelta, wave128, chunkEnd, bound, this, rate, volume);
      }
      remaining -= outStart;
      if(remaining == 0) {
        if(endStep == Integer.MIN_VALUE) {
          unlink(true);
          return outEnd;
        } 
        
        step = endStep;
      } else {
        return outStart;
      }
    }
    
    if(rate == -256 && (position & 0xff) == 0) {
      return mixNearestBackward(((SoundSample)owner).samples, out, position, outStart, step, wave128, outEnd, bound, this);
    }
    return mixRampForward(wave128, wave128, ((SoundSample)owner).samples, out, position, outStart, step, wave128, outEnd, bound, this, rate, volume);
  }
  
  /**
   * Negative loops forever, zero plays once to the array end, and a positive count is lowered by
   * one for each wrap or reflection that fillPixels and applyLevel perform.
   */
  synchronized final void setLoopCount(int count) {
    loopCount = count;
  }
  
  /**
   * Constant-level interpolating mixer for a negative rate. Each output blends samples[p - 1] and
   * samples[p] (p = position >> 8) by the low 8 bits, giving 256 times a sample value, then
   * multiplies by step.
   */
  private static final int mixRampForward(int half, int oneeighth, byte[] samples, int[] out, int position, int outPos, int step, int oneeighth2, int outLimit, int bound, SampleStream wave, int rate, int last) {
    int limit;
    
    // Counts outputs while p - 1 stays at or above bound >> 8. Example: rate -256, bound 0,
    // position 1024 gives (0 + 256 - 1024 - 256) / -256 = 4 outputs, at p = 4, 3, 2, 1.
    if(rate == 0 || (limit = outPos + (bound + 256 - position + rate) / rate) > outLimit) limit = outLimit;
    while(outPos < limit) {
      int prev = position >> 8;
      int min = samples[prev - 1];
      int grad = samples[prev] - min;
      int ratio = position & 255;
      out[outPos++] += ((min << 8) + grad * ratio) * step;
      position += rate;
    }
    
    // samples[p - 1] would fall below the bound here, so last is blended with samples[p] instead.
    // In the example above this gives one more output at position 0, leaving position at -256.
    if(rate == 0 || (limit = outPos + (bound - position + rate) / rate) > outLimit) limit = outLimit;
    while(outPos < limit) {
      int min = last;
      int grad = samples[position >> 8] - min;
      int ratio = position & 255;
      out[outPos++] += ((min << 8) + grad * ratio) * step;
      position += rate;
    }
    
    wave.position = position;
    return outPos;
  }
  
  /**
   * Returns a value from 0 to 255. It starts at |step * 3| and is reduced by the share of the
   * array already played when no loops remain, or by the loop start's share when a finite count is
   * set; endless loops are not reduced. Example: step -40 gives 120, and with loopCount 0 at a
   * quarter of the array, 120 - 30 = 90.
   */
  final int getMaxValue() {
    int max = step * 3;
    // Branchless absolute value: for negative x, x >> 31 is -1, so x ^ -1 = -x - 1, and x >>> 31
    // adds the 1 back.
    max = (max ^ max >> 31) + (max >>> 31);
    
    if(loopCount == 0) max -= max * position / (((SoundSample)owner).samples.length << 8);
    else if(loopCount >= 0) max -= max * loopStart / ((SoundSample)owner).samples.length;
    
    return max > 255 ? 255 : max;
  }

  /**
   * Constant-level interpolating mixer for a positive rate, blending samples[p] and samples[p +
   * 1].
   */
  private static final int mixRampBackward(int half, int oneeighth, byte[] samples, int[] out, int position, int outPos, int step, int oneeighth2, int outLimit, int bound, SampleStream wave, int rate, int last) {
    int limit;

    // Example: rate 256, bound 1024, position 0 gives 1023 / 256 = 3 outputs, reading pairs (0,1),
    // (1,2) and (2,3).
    if(rate == 0 || (limit = outPos + (bound - position + rate - 257) / rate) > outLimit) limit = outLimit;
    while(outPos < limit) {
      int max = samples[position >> 8];
      int grad = samples[(position >> 8) + 1] - max;
      int ratio = position & 255;
      out[outPos++] += ((max << 8) + grad * ratio) * step;
      position += rate;
    }
    
    // In the same example one output remains at position 768, blending samples[3] with last, after
    // which position is 1024 and no longer below bound.
    if(rate == 0 || (limit = outPos + (bound - position + rate - 1) / rate) > outLimit) limit = outLimit;
    while(outPos < limit) { 
      int max = samples[position >> 8];
      int grad = last - max;
      int ratio = position & 255;
      out[outPos++] += ((max << 8) + grad * ratio) * step;
      position += rate;
    }
    
    wave.position = position;
    return outPos;
  }

  /**
   * Ramp fast path for rate -256 that walks pos downward one sample per output. offset starts at
   * level << 8 and grows by delta per output, each product is shifted right by shift, and the
   * final offset >> 8 becomes the new step.
   */
  private static final int mixInterpolated(byte[] samples, int[] out, int position, int outPos, int level, int shift, int delta, int oneeighth, int outLimit, int endPos, SampleStream wave) {
    int pos = position >> 8;
    int end = endPos >> 8;
    int offset = level << 8;
    
    int limit;
    // pos - (end - 1) outputs take pos down to end inclusive.
    if((limit = outPos + pos - (end - 1)) > outLimit) limit = outLimit;
    // Unrolled by four; lowering limit by 3 keeps a block of four from passing the real limit, and
    // the next loop restores it for the leftovers.
    for(limit -= 3 ;outPos < limit;) {
      out[outPos++] += samples[pos--] * offset >> shift;
      offset += delta;
      out[outPos++] += samples[pos--] * offset >> shift;
      offset += delta;
      out[outPos++] += samples[pos--] * offset >> shift;
      offset += delta;
      out[outPos++] += samples[pos--] * offset >> shift;
      offset += delta;
    }
    
    for(limit += 3; outPos < limit; offset += delta) {
      out[outPos++] += samples[pos--] * offset >> shift;
    }
    
    wave.step = offset >> 8;
    wave.position = pos << 8;
    return outPos;
  }
  
  /* Mixes the sample into the output buffer, following its loop settings */
  synchronized final int fillPixels(int[] out, int outPos, int outEnd) {
    // Silent with no ramp that could raise the level: nothing is mixed, outEnd (still a count
    // here) advances position through applyLevel, and 0 is returned. Every mixing path returns 1.
    if(step == 0 && (remaining == 0 || endStep == 0 || endStep == Integer.MIN_VALUE)) {
      applyLevel(outEnd);
      return 0;
    } else {   
      SoundSample sample = (SoundSample)owner;
      
      int startPos = loopStart << 8;
      int endPos = loopEnd << 8;
      int posTotal = sample.samples.length << 8;
      int loopTotal = endPos - startPos;
      // An empty or inverted loop turns looping off, which also keeps the modulo and division
      // below from using a zero loopTotal.
      if(loopTotal <= 0) loopCount = 0;
      // outEnd arrives as a number of outputs and becomes an absolute end index.
      outEnd += outPos;
   
      /* Endlessly looping wave file (< 0) */
      if(loopCount < 0) {
        if(pingPong) {
          if(rate < 0) {
            outPos = mixBackward(out, outPos, startPos, outEnd, sample.samples[loopStart]);
            if(position >= startPos) return 1;
            // Reflects around the loop start. Example: startPos 1024 and position 1020 give 2048 -
            // 1 - 1020 = 1027, and the direction flips.
            position = startPos + startPos - 1 - position;
            rate = -rate;
          }
          
          while(true) {
            outPos = mixForward(out, outPos, endPos, outEnd, sample.samples[loopEnd - 1]);
            // The mixer returns with position still inside the loop only when the output range is
            // full.
            if(position < endPos) return 1;
            position = endPos + endPos - 1 - position;
            rate = -rate;
            
            outPos = mixBackward(out, outPos, startPos, outEnd, sample.samples[loopStart]);
            if(position >= startPos) return 1;
            position = startPos + startPos - 1 - position;
            rate = -rate;
          }
        } else if(rate < 0) {
          while(true) {
            outPos = mixBackward(out, outPos, startPos, outEnd, sample.samples[loopEnd - 1]);
            if(position >= startPos) return 1;
            // Wraps back into the loop from its end. Example: endPos 1280, loopTotal 1024,
            // position 200 give 1279 - 1079 % 1024 = 1224.
            position = endPos - 1 - (endPos - 1 - position) % loopTotal;
          }
        } else {
          while(true) {
            outPos = mixForward(out, outPos, endPos, outEnd, sample.samples[loopStart]);
            if(position < endPos) return 1;
            // Example: startPos 256, loopTotal 1024, position 1300 give 256 + 1044 % 1024 = 276.
            position = startPos + (position - startPos) % loopTotal;
          }
        }
      }
      
      /* Finite wave file handling */
      else {
        finite:
        if(loopCount > 0) {
          if(pingPong) {
            if(rate < 0) {
              outPos = mixBackward(out, outPos, startPos, outEnd, sample.samples[loopStart]);
              if(position >= startPos) return 1;
              position = startPos + startPos - 1 - position;
              rate = -rate;
              // Each reflection uses one loop; after the last, the labelled block is left so
              // playback runs on to the array end.
              if(--loopCount == 0) break finite;
            }
            
            while(true) {
              outPos = mixForward(out, outPos, endPos, outEnd, sample.samples[loopEnd - 1]);
              if(position < endPos) return 1;
              position = endPos + endPos - 1 - position;
              rate = -rate;
              if(--loopCount == 0) break;
              
              outPos = mixBackward(out, outPos, startPos, outEnd, sample.samples[loopStart]);
              if(position >= startPos) return 1;
              position = startPos + startPos - 1 - position;
              rate = -rate;
              if(--loopCount == 0) break;
            }
          } else if(rate < 0) {
            while(true) {
              outPos = mixBackward(out, outPos, startPos, outEnd, sample.samples[loopEnd - 1]);
              if(position >= startPos) return 1;
              
              // Whole loop lengths overrun below the start; each costs one loop, as in the forward
              // case.
              int jump = (endPos - 1 - position) / loopTotal;
              if(jump < loopCount) {
                position += loopTotal * jump;
                loopCount -= jump;
              } else {
                position += loopTotal * loopCount;
                loopCount = 0;
                break;
              }
            }
          } else {
            while(true) {
              outPos = mixForward(out, outPos, endPos, outEnd, sample.samples[loopStart]);
              if(position < endPos) return 1;
              
              // Counts whole loop lengths overrun. Example: startPos 0, loopTotal 1000, position
              // 2500, loopCount 5 give jump 2, position 500 and loopCount 3. With loopCount 1,
              // position becomes 1500 and the tail plays past the loop.
              int jump = (position - startPos) / loopTotal;
              if(jump < loopCount) {
                position -= loopTotal * jump;
                loopCount -= jump;
              } else {
                position -= loopTotal * loopCount;
                loopCount = 0;
                break;
              }
            }
          }
        }
        
        // After the loops, plays to the array edge with 0 blended past it. Once position leaves
        // the array it is clamped to the first or last position and the stream unlinks.
        if(rate < 0) {
          outPos = mixBackward(out, outPos, 0, outEnd, 0);
          if(position < 0) {
            position = 0;
            unlink(true);
          }
        } else {
          outPos = mixForward(out, outPos, posTotal, outEnd, 0);
          if(position >= posTotal) {
            position = posTotal - 1;
            unlink(true);
          }
        }
        return 1;
      }
    }
  }

  /* Advances the playback position without mixing */
  synchronized final void applyLevel(int inc) {
    // Skips inc outputs without mixing: consumes the ramp first, then moves position by rate * inc
    // and repeats fillPixels' loop rules by arithmetic.
    if(remaining > 0) {
      if(inc >= remaining) {
        // A ramp that ends in a stop trims inc to remaining, so position moves only as far as the
        // ramp lasted.
        if(endStep == Integer.MIN_VALUE) {
          unlink(true);
          inc = remaining;
        } else {
          step = endStep;
        }
        
        remaining = 0; 
      } else {
        // Linear level change, matching stepDelta added once per output.
        step += stepDelta * inc;
        remaining -= inc;
      }
    }
    
    position += rate * inc;
    SoundSample sample = (SoundSample)owner;
    
    int startPos = loopStart << 8;
    int endPos = loopEnd << 8;
    int posTotal = sample.samples.length << 8;
    int loopTotal = endPos - startPos;
    if(loopTotal <= 0) loopCount = 0;
    
    /* Endlessly looping wave file */
    if(loopCount < 0) {
      if(pingPong) {
        if(rate < 0) {
          if(position >= startPos) return;
          position = startPos + startPos - 1 - position;
          rate = -rate;
        }
        
        // A long skip can cross several edges, so reflection repeats until position lands inside.
        while(true) {
          if(position < endPos) return;
          position = endPos + endPos - 1 - position;
          rate = -rate;
          if(position >= startPos) return;
          position = startPos + startPos - 1 - position;
          rate = -rate;
        }
      } else if(rate < 0) {
        if(position >= startPos) return;
        position = endPos - 1 - (endPos - 1 - position) % loopTotal;
      } else {
        if(position < endPos) return;
        position = startPos + (position - startPos) % loopTotal;
      }
    }
    
    /* Finite wave file */
    else {
      finite:
      if(loopCount > 0) {
        if(pingPong) {
          if(rate < 0) {
            if(position >= startPos) return;
            position = startPos + startPos - 1 - position;
            rate = -rate;
            if(--loopCount == 0) break finite;
          }
          
          while(true) {
            if(position < endPos) return;
            position = endPos + endPos - 1 - position;
            rate = -rate;
            if(--loopCount == 0) break;
            
            if(position >= startPos) return;
            position = startPos + startPos - 1 - position;
            rate = -rate;
            if(--loopCount == 0) break;
          }
        } else if(rate < 0) {
          if(position >= startPos) return;
          
          // Same loop-length counting as fillPixels: returns with loops left, otherwise uses up
          // the count and falls through to the array-end check.
          int jump = (endPos - 1 - position) / loopTotal;
          if(jump < loopCount) {
            position += loopTotal * jump;
            loopCount -= jump;
            return;
          }
          
          position += loopTotal * loopCount;
          loopCount = 0;
        } else {
          if(position < endPos) return;
          
          int jump = (position - startPos) / loopTotal;
          if(jump < loopCount) {
            position -= loopTotal * jump;
            loopCount -= jump;
            return;
          }
          
          position -= loopTotal * loopCount;
          loopCount = 0;
        }
      }
      
      // Past the array in the current direction: clamp to the edge and unlink.
      if(rate < 0 ? position < 0 : position >= posTotal) {
        position = rate < 0 ? 0 : posTotal - 1;
        unlink(true);
      }
    }
  }
  
  /**
   * Constant-level path for rate 256 with no fraction. offset = level << 8 keeps output on the
   * same scale as the interpolating paths, whose blended value is 256 times the sample.
   */
  private static final int mixNearest(byte[] samples, int[] out, int position, int outPos, int level, int oneeighth, int outLimit, int bound, SampleStream wave) {
    int pos = position >> 8;
    int end = bound >> 8;
    int offset = level << 8;
    
    int limit;
    if((limit = outPos + end - pos) > outLimit) limit = outLimit;
    // Example with 10 outputs: the block loop runs while outPos < 7, writing 0 to 7, and the tail
    // loop writes 8 and 9.
    for(limit -= 3 ;outPos < limit;) {
      out[outPos++] += samples[pos++] * offset;
      out[outPos++] += samples[pos++] * offset;
      out[outPos++] += samples[pos++] * offset;
      out[outPos++] += samples[pos++] * offset;
    }
    
    for(limit += 3; outPos < limit; out[outPos++] += samples[pos++] * offset);
    // Position is stored with a zero fraction, so the fast path stays usable on the next call.
    wave.position = pos << 8;
    return outPos;
  }
  
  static final SampleStream create(SoundSample wave, int scale, int step) {
    // Returns null for a missing or empty array. The rate is computed in long; when sampleRate
    // equals VisibilityMap.decodeCount and scale is 100 it comes to 256, one sample per output.
    return  wave.samples == null || wave.samples.length == 0 ? null : new SampleStream(wave, (int)(wave.sampleRate * 256L * scale / (100 * VisibilityMap.decodeCount)), step);
  }
  
  private static final int mixNearestBackward(byte[] samples, int[] out, int position, int outPos, int level, int oneeighth, int outLimit, int bound, SampleStream wave) {
    int pos = position >> 8;
    int end = bound >> 8;
    int offset = level << 8;
    
    int limit;
    // Covers pos down to end inclusive. Example: pos 10 and end 4 give 7 outputs.
    if((limit = outPos + (pos - (end - 1))) > outLimit) limit = outLimit;
    for(limit -= 3 ;outPos < limit;) {
      out[outPos++] += samples[pos--] * offset;
      out[outPos++] += samples[pos--] * offset;
      out[outPos++] += samples[pos--] * offset;
      out[outPos++] += samples[pos--] * offset;
    }
    
    for(limit += 3; outPos < limit; out[outPos++] += samples[pos--] * offset);
    // pos ends one below the last index read, so after a full run position falls under bound and
    // triggers the wrap or reflection.
    wave.position = pos << 8;
    return outPos;
  }
  
  /**
   * Starts at sample 0 with loop bounds copied from wave. loopCount stays 0 and pingPong false, so
   * playback runs once to the end unless changed.
   */
  private SampleStream(SoundSample wave, int rate, int step) {
    owner = wave;
    loopStart = wave.loopStart;
    loopEnd = wave.loopEnd;
    this.rate = rate;
    this.step = step;
    position = 0;
  }

  /**
   * Read position with 8 fractional bits; position >> 8 indexes samples.
   */
  private int position;
  /**
   * Level multiplier applied to each mixed value; getMaxValue also derives its result from it.
   */
  private int step;
  /**
   * Signed advance per output with 8 fractional bits; the sign picks the direction, and
   * reflections flip it.
   */
  private int rate;
  /**
   * Outputs left in the current level ramp; 0 means none.
   */
  private int remaining;
  /**
   * Change of step per output during a ramp.
   */
  private int stepDelta;
  /**
   * Right shift applied to ramped output.
   */
  private int stepFraction;
  private int loopEnd;
  private int loopStart;
  /**
   * Level reached when the ramp ends; Integer.MIN_VALUE stops and unlinks the stream instead.
   */
  private int endStep;
  /**
   * Loop edges reflect when set and wrap otherwise.
   */
  private boolean pingPong;
  /**
   * Loops left: negative endless, zero none.
   */
  private int loopCount;
  
  /**
   * Ramp form of mixRampForward: same blending and limits for a negative rate, but step changes by
   * stepDelta per output, products are shifted right by shift, and the new step is stored back.
   */
  private static final int mixRampBackwardScaled(int half, int oneeighth, byte[] samples, int[] out, int position, int outPos, int step, int shift, int stepDelta, int oneeighth2, int outLimit, int endPos, SampleStream wave, int rate, int last) {
    int limit;
    
    if(rate == 0 || (limit = outPos + (endPos + 256 - position + rate) / rate) > outLimit) limit = outLimit;
    while(outPos < limit) {
      int base = position >> 8;
      int min = samples[base - 1];
      int grad = samples[base] - min;
      int ratio = position & 255;
      out[outPos++] += ((min << 8) + grad * ratio) * step >> shift;
      step += stepDelta;
      position += rate;
    }
    
    if(rate == 0 || (limit = outPos + (endPos - position + rate) / rate) > outLimit) limit = outLimit;
    while(outPos < limit) {
      int min = last;
      int grad = samples[position >> 8] - min;
      int ratio = position & 255;
      out[outPos++] += ((min << 8) + grad * ratio) * step >> shift;
      step += stepDelta;
      position += rate;
    }
    
    wave.step = step;
    wave.position = position;
    return outPos;
  }
  
  /**
   * Ramp fast path for rate 256, walking pos upward; otherwise the same as mixInterpolated.
   */
  private static final int mixInterpolatedBackward(byte[] samples, int[] out, int position, int outPos, int level, int shift, int delta, int oneeighth, int outLimit, int endPos, SampleStream wave) {
    int pos = position >> 8;
    int end = endPos >> 8;
    int offset = level << 8;
    
    int limit;
    if((limit = outPos + end - pos) > outLimit) limit = outLimit;
    for(limit -= 3 ;outPos < limit;) {
      out[outPos++] += samples[pos++] * offset >> shift;
      offset += delta;
      out[outPos++] += samples[pos++] * offset >> shift;
      offset += delta;
      out[outPos++] += samples[pos++] * offset >> shift;
      offset += delta;
      out[outPos++] += samples[pos++] * offset >> shift;
      offset += delta;
    }
    
    for(limit += 3; outPos < limit; offset += delta) {
      out[outPos++] += samples[pos++] * offset >> shift;
    }
    
    wave.step = offset >> 8;
    wave.position = pos << 8;
    return outPos;
  }
  
  /**
   * Ramp form of mixRampBackward for a positive rate, with the same limits and the same step and
   * shift handling as mixRampBackwardScaled.
   */
  private static final int mixRampForwardScaled(int half, int oneeighth, byte[] samples, int[] out, int position, int outPos, int step, int shift, int stepDelta, int oneeighth2, int outLimit, int endPos, SampleStream wave, int rate, int last) {
    int limit;
    
    if(rate == 0 || (limit = outPos + (endPos - position + rate - 257) / rate) > outLimit) limit = outLimit;
    while(outPos < limit) {
      int base = position >> 8;
      int min = samples[base];
      int grad = samples[base + 1] - min;
      int ratio = position & 255;
      out[outPos++] += ((min << 8) + grad * ratio) * step >> shift;
      step += stepDelta;
      position += rate;
    }
    
    if(rate == 0 || (limit = outPos + (endPos - position + rate - 1) / rate) > outLimit) limit = outLimit;
    while(outPos < limit) {
      int min = samples[position >> 8];
      int grad = last - min;
      int ratio = position & 255;
      out[outPos++] += ((min << 8) + grad * ratio) * step >> shift;
      step += stepDelta;
      position += rate;
    }
    
    wave.step = step;
    wave.position = position;
    return outPos;
  }
}
