public final class ResourceIds {
}
