/*
 * Declares the operations of an audio line: activation, buffer filling, range setting, and
 * attaching or querying per-index sources.
 */
import java.awt.Component;

public interface AudioLine {

    public void setActive(boolean active);

    public void fill(int[] buffer);

    public void setRange(int start, int end) throws Exception;

    public void attach(byte filterIndex, Component source) throws Exception;

    public int getStatus(byte filterIndex);
}
