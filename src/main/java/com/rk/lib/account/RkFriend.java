/*
 * Holds one friend's id, gender, name and profile image for RkAccount's friend list. Each field
 * starts as an empty string, and the id, gender and name setters ignore null.
 */
package com.rk.lib.account;

public class RkFriend {

	protected String m_id = "";
	protected String m_gender = "";
	protected String m_name = "";
	protected String m_profileImage = "";
	
	public RkFriend()
	{
		
	}
	public void setId(String id)
	{
		if ( id!=null )
			m_id = id;
	}
	public String getId()
	{
		return m_id;
	}

	public void setGender(String gender)
	{
		if ( gender!=null )
			m_gender = gender;
	}
	public String getGender()
	{
		return m_gender;
	}

	public void setName(String name)
	{
		if ( name!=null )
			m_name = name;
	}
	public String getName()
	{
		return m_name;
	}

	public void setProfileImage(String profileImage)
	{
		m_profileImage = profileImage;
	}
	public String getProfileImage()
	{
		return m_profileImage;
	}

}
