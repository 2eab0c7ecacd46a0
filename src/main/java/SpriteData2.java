public final class SpriteData2
{
  int width;
  AnimationPlayer image;
  int[] colors;
  short[] indices;
  public int frame;
  int offset;
  int count;
  short[] heights;

  public SpriteData2()
  {
    this.heights = null;
    this.offset = 0;

    this.image = ResourceTable.findResource(131238);
  }
}
