/*
 * Plays mixed audio through a Java Sound source line as 22050 Hz, 16-bit, signed, little-endian
 * mono. openLine must run before d or availableSamples, both of which use the line. closeLine
 * releases the line and is harmless to repeat. The four methods at the end route the pump's
 * operations to these.
 */
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

final class SoundOutput
  extends PacedSoundOutput
{
  static Class sourceLineClass;
  private AudioFormat audioFormat;
  private byte[] sampleBuffer = new byte[512];
  private SourceDataLine sourceLine;
  
  /**
   * Turns a missing class into a NoClassDefFoundError, with the lookup failure as its cause.
   */
  static Class classForName(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e)
    {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
  
  /**
   * Converts 256 mixed samples into 512 bytes. Values outside the signed 24-bit range are clamped,
   * so 9000000 becomes 8388607. Bits 8 to 23 are then written low byte first; 0x123456 writes 0x34
   * then 0x12.
   */
  final void d()
  {
    for (int i = 0; i < 256; i++)
    {
      int j = tempBuffer[i];
      if ((j + 8388608 & (0xFFFFFFFF ^ 0xFFFFFF)) != 0) {
        j = 8388607 ^ j >> 31;
      }
      this.sampleBuffer[(i * 2)] = ((byte)(j >> 8));
      this.sampleBuffer[(i * 2 + 1)] = ((byte)(j >> 16));
    }
    this.sourceLine.write(this.sampleBuffer, 0, 512);
  }
  
  SoundOutput()
    throws Exception
  {
    super(22050);
    try
    {
      this.audioFormat = new AudioFormat(22050.0F, 16, 1, true, false);
    }
    catch (RuntimeException e)
    {
      throw e;
    }
  }
  
  final int availableSamples()
  {
    try
    {
      // The byte count is halved because each mono 16-bit sample takes two bytes.
      return this.sourceLine.available() >> 1;
    }
    catch (RuntimeException e)
    {
      throw e;
    }
  }
  
  final void closeLine()
  {
    try
    {
      if (this.sourceLine != null)
      {
        this.sourceLine.close();
        this.sourceLine = null;
      }
    }
    catch (RuntimeException e)
    {
      throw e;
    }
  }
  
  /**
   * The line buffer holds size samples, which is size * 2 bytes. The SourceDataLine class is
   * looked up once and cached. If opening fails, the field is set back to null before the
   * exception is rethrown.
   */
  final void openLine(int size)
    throws LineUnavailableException
  {
    try
    {
      try
      {
        this.sourceLine = ((SourceDataLine)AudioSystem.getLine(new DataLine.Info(sourceLineClass == null ? (sourceLineClass = classForName("javax.sound.sampled.SourceDataLine")) : sourceLineClass, this.audioFormat, size * 2)));
        this.sourceLine.open();
        this.sourceLine.start();
      }
      catch (LineUnavailableException e)
      {
        this.sourceLine = null;
        throw e;
      }
    }
    catch (RuntimeException e)
    {
      throw e;
    }
  }

  // The pump's four operations, carried out by the line methods above.

  final void writeSample(int size)
    throws Exception
  {
    openLine(size);
  }

  final void pump()
  {
    d();
  }

  final void flush()
  {
    closeLine();
  }

  final int readSample()
  {
    return availableSamples();
  }
}
