/*
 * Holds one log row: an id, a timestamp, a source, a tag, a message, a time in milliseconds, and
 * creation and modification dates.
 */
package info.selmevia.usageanalyzer;

public class LogEntry
{
	int id;
	String timestamp;
	String source;
	String tag;
	String message;
	long timeMillis;
	/**
	 * LogActivity splits this on spaces and shows only the second part, so it must contain a
	 * space.
	 */
	String createDate;
	String modifyDate;

	/**
	 * Leaves every string null and the numbers zero until the setters are called.
	 */
	public LogEntry()
	{
		super();
	}

	public String getTimestamp() {
		return timestamp;
	}

	public String getCreateDate() {
		return createDate;
	}

	public int getId() {
		return this.id;
	}

	public String getMessage() {
		return this.message;
	}

	public String getModifyDate() {
		return this.modifyDate;
	}

	public String getSource() {
		return this.source;
	}

	public String getTag() {
		return this.tag;
	}

	public long getTimeMillis() {
		return this.timeMillis;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setModifyDate(String modifyDate) {
		this.modifyDate = modifyDate;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setTimeMillis(long timeMillis) {
		this.timeMillis = timeMillis;
	}

	/**
	 * Arguments follow the field order, and the strings are stored as given without checks.
	 */
	public LogEntry(int id, String timestamp, String source,
					String tag, String message, long timeMillis, String createDate, String modifyDate)
	{
		this.id = id;
		this.timestamp = timestamp;
		this.source = source;
		this.tag = tag;
		this.message = message;
		this.timeMillis = timeMillis;
		this.createDate = createDate;
		this.modifyDate = modifyDate;
	}
}
