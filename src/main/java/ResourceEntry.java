/**
 * Names one resource and its byte range within the archive's shared data.
 */
public final class ResourceEntry {

	public ResourceEntry() {
	};

	public MutableString name;
	public int offset;
	public int length;
};
