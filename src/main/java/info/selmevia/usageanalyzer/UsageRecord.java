/*
 * Holds one usage record for an app: a type, package and class names, first and last timestamps, a
 * name and a label, an icon path, usage text, a summary, a comment and a note. It has no behaviour
 * beyond its getters and setters, which store and return values unchanged.
 */
package info.selmevia.usageanalyzer;

public class UsageRecord {

	/**
	 * A plain int; no allowed values are defined or checked here.
	 */
	int type;
	String packageName;
	/**
	 * The first and last timestamps are stored as given; nothing enforces that the first is not
	 * after the last.
	 */
	long firstTimeStamp;
	String className;
	long lastTimeStamp;
	String appName;
	String appLabel;
	String iconPath;
	String usageText;
	String summary;
	String comment;
	String note;

	/**
	 * Leaves every string null and the type and timestamps zero.
	 */
	public UsageRecord() {
		super();
	}

	public String getComment() {
		return comment;
	}


	public long getLastTimeStamp() {
		return lastTimeStamp;
	}


	public String getAppLabel() {
		return appLabel;
	}


	public int getType() {
		return type;
	}

	public String getNote() {
		return note;
	}

	public String getPackageName() {
		return packageName;
	}


	public String getAppName() {
		return appName;
	}


	public long getFirstTimeStamp() {
		return firstTimeStamp;
	}

	public String getUsageText() {
		return usageText;
	}

	public String getIconPath() {
		return iconPath;
	}

	public String getClassName() {
		return className;
	}

	public String getSummary() {
		return summary;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setLastTimeStamp(long lastTimeStamp) {
		this.lastTimeStamp = lastTimeStamp;
	}

	public void setAppLabel(String appLabel) {
		this.appLabel = appLabel;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}


	public void setAppName(String appName) {
		this.appName = appName;
	}


	public void setFirstTimeStamp(long firstTimeStamp) {
		this.firstTimeStamp = firstTimeStamp;
	}


	public void setUsageText(String usageText) {
		this.usageText = usageText;
	}

	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	/**
	 * Arguments follow the field order. Most are adjacent strings, such as packageName, className
	 * and appName, so swapped arguments still compile and fail silently.
	 */
	public UsageRecord(int type, String packageName, long firstTimeStamp, String className,
							   long lastTimeStamp, String appName, String appLabel, String iconPath,
							   String usageText, String summary, String comment, String note)
	{
		this.type = type;
		this.packageName = packageName;
		this.firstTimeStamp = firstTimeStamp;
		this.className = className;
		this.lastTimeStamp = lastTimeStamp;
		this.appName = appName;
		this.appLabel = appLabel;
		this.iconPath = iconPath;
		this.usageText = usageText;
		this.summary = summary;
		this.comment = comment;
		this.note = note;
	}
}
