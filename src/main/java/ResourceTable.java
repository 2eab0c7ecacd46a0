// Animation players by resource id
final class ResourceTable {
    // -1 gives null; otherwise a fresh player of the animation
    static AnimationPlayer findResource(int id) {
        if (id == -1) {
            return null;
        }
        SpriteData data = ImageCache.loadAnimation(id, true);
        // Each call wraps the loaded data in a new player. A failed load gives null.
        return data == null ? null : new AnimationPlayer(data);
    }
}
