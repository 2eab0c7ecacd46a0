/**
 * Holds counters, arrays of offsets and of run and best times, and an image fetched by resource id
 * at construction.
 */
public final class Ghost
{
  int shownFloors;
  AnimationPlayer image;
  int[] xOffsets;
  short[] runTimes;
  public int time;
  int bestCount;
  int runCount;
  short[] bestTimes;

  public Ghost()
  {
    this.bestTimes = null;
    this.bestCount = 0;

    this.image = ResourceTable.findResource(131238);
  }
}
