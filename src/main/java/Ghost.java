public final class Ghost
{
  int width;
  AnimationPlayer image;
  int[] colors;
  short[] indices;
  public int frame;
  int offset;
  int count;
  short[] heights;

  public Ghost()
  {
    this.heights = null;
    this.offset = 0;

    this.image = ResourceTable.findResource(131238);
  }
}
