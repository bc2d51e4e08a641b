package com.quabetra.freecell.data;

/*
 * <Setting Desc="Task Name" Name="PrefName" Type="integer" Default="45" MaxValue="45"/>
 *			<Setting Desc="Deal opening move" Name="prefDealOpen" Type="boolean" Default="true"/>
					<Setting Desc="Block opening" Name="prefBlockOpen" Type="boolean" Default="false"/>
 *
 */
public class SettingItem {
	public String Desc, Name, Type, Default;
	/**
	 * Stays 100 unless the five-argument constructor sets it.
	 */
	public int MaxValue = 100;

	public Object mCustomItem;

	/**
	 * A custom item leaves Desc, Name and Default null. Only Type and mCustomItem are set.
	 */
	public SettingItem(Object customItem) {
		mCustomItem = customItem;
		Type = "custom";
	}
	
	public SettingItem(String Desc, String Name, String Type, String Default) {
		this.Desc = Desc;
		this.Name = Name;
		this.Type = Type;
		this.Default = Default;
	}

	public SettingItem(String Desc, String Name, String Type, String Default, int MaxValue) {
		this.Desc = Desc;
		this.Name = Name;
		this.Type = Type;
		this.Default = Default;
		this.MaxValue = MaxValue; 
	}
}
