// Stand-in for Google Play services' com.google.android.gms.plus.model.people.Person (not served):
// the signed-in user's profile.
package com.google.android.gms.plus.model.people;

public class Person {
	public static class Image {
		private final String m_url;

		public Image(String url) {
			m_url = url;
		}

		public String getUrl() {
			return m_url;
		}
	}

	private final String m_id;
	private final String m_displayName;
	private final int m_gender;
	private final Image m_image;

	public Person(String id, String displayName, int gender, Image image) {
		m_id = id;
		m_displayName = displayName;
		m_gender = gender;
		m_image = image;
	}

	public String getId() {
		return m_id;
	}

	public String getDisplayName() {
		return m_displayName;
	}

	public int getGender() {
		return m_gender;
	}

	public Image getImage() {
		return m_image;
	}
}
