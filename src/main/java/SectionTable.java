/*
 * Builds sections from a resource stream: after the header, a count byte sizes the array, and each
 * entry is an int id plus a type byte that picks which tile-map class loads that id, wrapped in a
 * VariantRef.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class SectionTable {
	final VariantRef[] sections;

	public SectionTable(int resourceId, ReservedMarker marker, TileSetReader reader) throws IOException {
		DataInputStream stream = Device.openStream(resourceId);
		// three header values that are skipped
		stream.readInt();
		stream.readInt();
		stream.readInt();
		// An unsigned byte, so at most 255 sections.
		this.sections = new VariantRef[stream.readUnsignedByte()];

		for(int index = 0; index < this.sections.length; ++index) {
			int sectionId = stream.readInt();
			int sectionType = stream.readUnsignedByte();
			VariantRef section;
			switch(sectionType) {
			case 0:
				section = new VariantRef(new TileMapLoader(sectionId, marker, reader));
				break;
			case 1:
				section = new VariantRef(new TileMap(sectionId, marker, reader));
				break;
			case 2:
				section = new VariantRef(new TileMap3(sectionId, marker, reader));
				break;
			case 3:
				section = new VariantRef(new TileMap2(sectionId, marker, reader));
				break;
			default:
				// Types above 3 leave a null slot in sections.
				section = null;
			}
			this.sections[index] = section;
		}

	}
}
