package com.braredex.invitt.portforward;

/**
 * This object allows information about a protocol version to be 
 * examined in a uniform manner.  Use it to
 * compare version numbers with integer comparisons rather than a
 * string comparison.
 *
 */
public class ProtocolVersion {
	private static final int MAJOR_VERSION_OFFSET = 24;
	private static final int MINOR_VERSION_OFFSET = 16;
	private static final int SERVICE_VERSION_OFFSET = 8;
	private static final int PATCH_VERSION_OFFSET = 0;
	
	int version = 0;

	/**
	 * Default constructor - creates a version 0.
	 */
	public ProtocolVersion() {
		super();
	}

	/**
	 * Constructor that allows the user to specify a version 
	 * through an integer.
	 * @param intVersion The protocol version in an integer format, one byte 
	 * each for major, minor, service and patch version.
	 */
	public ProtocolVersion(int intVersion) {
		super();
		this.version = intVersion;
	}

	/**
	 * String version constructor.
	 * @param strVersion The protocol version as a string.
	 */
	public ProtocolVersion(String strVersion) {
		super();
		setVersion(strVersion);
	}

	/**
	 * @return Returns the version as an integer.
	 */
	public int toInt() {
		return version;
	}

	/**
	 * @return Returns the major version.
	 */
	public int getMajorVersion() {
		return getCodedValue(MAJOR_VERSION_OFFSET);
	}

	/**
	 * @return Returns the minor version.
	 */
	public int getMinorVersion() {
		return getCodedValue(MINOR_VERSION_OFFSET);
	}

	/**
	 * @return Returns the service version.
	 */
	public int getServiceVersion() {
		return getCodedValue(SERVICE_VERSION_OFFSET);
	}

	/**
	 * @return Returns the patch version.
	 */
	public int getPatchVersion() {
		return getCodedValue(PATCH_VERSION_OFFSET);
	}

	/**
	 * @param majorVersion The majorVersion to set.
	 */
	public void setMajorVersion(int majorVersion) {
		setCodedValue(majorVersion, MAJOR_VERSION_OFFSET);
	}

	/**
	 * @param minorVersion The minorVersion to set.
	 */
	public void setMinorVersion(int minorVersion) {
		setCodedValue(minorVersion, MINOR_VERSION_OFFSET);
	}

	/**
	 * @param serviceVersion The serviceVersion to set.
	 */
	public void setServiceVersion(int serviceVersion) {
		setCodedValue(serviceVersion, SERVICE_VERSION_OFFSET);
	}

	/**
	 * @param patchVersion The patchVersion to set.
	 */
	public void setPatchVersion(int patchVersion) {
		setCodedValue(patchVersion, PATCH_VERSION_OFFSET);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		String strVer = "";
		// Stops at the first zero part, so 1.0.5 prints as "1" and version 0 prints as an empty
		// string.
		if(getMajorVersion() > 0) {
			strVer += getMajorVersion();
			if(getMinorVersion() > 0) {
				strVer += "." + getMinorVersion();
				if(getServiceVersion() > 0) {
					strVer += "." + getServiceVersion();
					if(getPatchVersion() > 0) {
						strVer += "." + getPatchVersion();
					}
				}
			}
		}
		return(strVer);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		boolean success = false;
		if(obj != null && obj instanceof ProtocolVersion) {
			final ProtocolVersion compVer = (ProtocolVersion)obj;
			// Two versions are equal only when all four bytes match.
			success = (compVer.toInt() == this.toInt());
		}
		return(success);
	}

	/**
	 * Equal versions have equal hash codes.
	 */
	public int hashCode() {
		return(toInt());
	}
	
	/**
	 * Compares two versions to determine if this version is greater.
	 * @param compVersion The one to compare it to.
	 * @return True if this is greater or the other is null, false if it is less or the same.
	 */
	public boolean greaterThan(ProtocolVersion compVersion) {
		// A null comparison counts as smaller, so the result is true.
		boolean gt = true;
		if(compVersion != null) {
			// Compares major, minor, service and patch in turn, moving on only while the earlier
			// parts are equal.
			gt = getMajorVersion() > compVersion.getMajorVersion();
			if(gt == false) {
				if(getMajorVersion() == compVersion.getMajorVersion()) {
					gt = getMinorVersion() > compVersion.getMinorVersion();
					if(gt == false) {
						if(getMinorVersion() == compVersion.getMinorVersion()) {
							gt = getServiceVersion() > compVersion.getServiceVersion();
							if(gt == false) {
								if(getServiceVersion() == compVersion.getServiceVersion()) {
									gt = getPatchVersion() > compVersion.getPatchVersion();
								}
							}
						}
					}
				}
			}
		}
		return(gt);
	}
	
	/**
	 * Sets the byte of the version at the given offset to the coded value.
	 * @param codedValue The new coded value.
	 * @param offset The offset to set.
	 */
	private void setCodedValue(int codedValue, int offset) {
		// Each part is limited to 0 to 127 whatever the message says, so the packed int never goes
		// negative and getCodedValue's signed shift stays correct.
		if(codedValue > 127) throw(new IllegalArgumentException("patch version must be lower than 127"));
		if(codedValue < 0) throw(new IllegalArgumentException("patch version must not be negative."));
		// Builds a mask that clears only the target byte before the new value is ORed in.
		int i = (0xFF << offset);
		i = ~i;
		// Clear out that byte
		this.version &= i;
		i = (codedValue << offset);
		this.version |= i;
	}

	/**
	 * @return Returns the coded value of the byte at the given offset.
	 */
	private int getCodedValue(int offset) {
		final int i = (0xFF << offset);
		// Values are at most 127, so the top byte is never negative and this shift gives the
		// stored value.
		return((this.version & i) >> offset );
	}

	/**
	 * Set the version from a string.
	 * @param version The version to set.
	 * @return Returns this object.
	 */
	public ProtocolVersion setVersion(String version) {
		try {
			// Null or empty input leaves the current version unchanged.
			if(version != null && version.length() > 0) {
				
				// Only the first line is used
				final String[] lines = version.split("\n");
				
				// Split it by periods
				final String[] parts = lines[0].split("\\.");
				
				// Parts after the fourth are ignored; e.g. "2.5.1" sets major 2, minor 5, service
				// 1.
				for(int i=0; parts != null && i<parts.length; i++) {
					if(i == 0) {
						setMajorVersion(Integer.parseInt(parts[i]));
					} else if(i == 1) {
						setMinorVersion(Integer.parseInt(parts[i]));
					} else if(i == 2) {
						setServiceVersion(Integer.parseInt(parts[i]));
					} else if(i == 3) {
						setPatchVersion(Integer.parseInt(parts[i]));
					}
				}
			}
		} catch(Exception e) {}
		return(this);
	}

}
