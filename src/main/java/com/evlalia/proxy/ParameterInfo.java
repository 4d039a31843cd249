package com.evlalia.proxy;

import com.evlalia.webservices.stubs.jaxrpc.ParameterInfo2;

/**
 * Component parameter meta-data information.
 * <P>
 * The ParameterInfo class stores meta-data about a Pipeline Pilot component parameter.
 * It is used to provide component parameter information for documentation purposes.
 * <UL>
 * <LI>{@link #getName()} 
 * <LI>{@link #getType()} 
 * <LI>{@link #getHelp()} 
 * <LI>{@link #get_class()} 
 * <LI>{@link #isMultipleSelect()} 
 * <LI>{@link #getValue()} 
 * <LI>{@link #getLegalValues()} 
 * <LI>{@link #getMembers()} 
 * <LI>{@link #isRequired()}
 * <LI>{@link #isImplementation()}
 * </UL>
 *
 * @see ComponentInfo
 */
public class ParameterInfo 
{
//=========================================================
	private String name;			// name of parameter
	private String help;			// help string for parameter (used like tool tips in component dialogs)
	private String type;			// type of parameter: web export basic data type (Int, String, etc.) or 'File'
	/**
	 * The field is named Class because "class" is a Java keyword. get_class returns it.
	 */
	private String Class;			// class of parameter: same as type but used where type clashes with parameter names
	private String[] values;			// values of parameter
	private String[] legalValues;	// list of legal values of parameter (used to generate drop down and radio button selects)
	private String[] members = null;	// data members required for data type 'Struct'
	private boolean required;			// true if parameter is required to be filled in 
	private boolean multipleSelect;	// true if parameter allows for multiple selection (e.g. over drop down selects)
	private boolean implementation = false;
//=========================================================
	void Init() {
		// Init normalizes both arrays so the getters never return null: null becomes a zero-length
		// array, and so does a single empty string, e.g. {""} becomes {}. An array such as {"a",
		// ""} is kept as it is.
		legalValues = PipelinePilotServer.checkEmptyStringArray(legalValues);
		values = PipelinePilotServer.checkEmptyStringArray(values);
	}
//=========================================================
	ParameterInfo(ParameterInfo2 pInfo) {
		name = pInfo.getName();
		help = pInfo.getHelp();
		type = pInfo.getType();
		Class = pInfo.get_class();
		values = pInfo.getValues();
		legalValues = pInfo.getLegalValues();
		// Only the ParameterInfo2 source carries members. The other two constructors leave members
		// null, so getMembers can return null for those stub types.
		members = PipelinePilotServer.checkEmptyStringArray(pInfo.getMembers());
		required = pInfo.isRequired();
		multipleSelect = pInfo.isMultipleSelect();
		// The other constructors keep the field default of false.
		implementation = pInfo.isImplementation();
		// Init must run after values and legalValues are assigned, because it reads and replaces
		// them.
		Init();
	}
//=========================================================
	ParameterInfo(com.evlalia.webservices.stubs.jaxrpc.ParameterInfo pInfo) {
		name = pInfo.getName();
		help = pInfo.getHelp();
		type = pInfo.getType();
		Class = pInfo.get_class();
		values = pInfo.getValues();
		legalValues = pInfo.getLegalValues();
		required = pInfo.isRequired();
		multipleSelect = pInfo.isMultipleSelect();
		Init();
	}
//=========================================================
	ParameterInfo(com.evlalia.webservices.stubs.pp45.ParameterInfo pInfo) {
		name = pInfo.getName();
		help = pInfo.getHelp();
		type = pInfo.getType();
		Class = pInfo.get_class();
		values = pInfo.getValues();
		legalValues = pInfo.getLegalValues();
		required = pInfo.isRequired();
		multipleSelect = pInfo.isMultipleSelect();
		Init();
	}
//=========================================================

/**
 * Get the parameter name.
 * @return The parameter name
 */
    public String getName() 
	{
		return name;
    }
//=========================================================

/**
 * The type of the parameter.
 * @return The web export data type of the parameter (e.g. Int, String, etc.) or 'File' for files.
 */
    public String getType() 
	{
		return type;
	}
//=========================================================

/**
 * Get the parameter help text.
 * @return The parameter help string.
 */
    public String getHelp() 
	{
		return help;
	}

//=========================================================

/**
 * Get the class of the parameter.
 * Where the type can clash with the parameter name, the class should be used inseatd. 
 * @return The parameter class.
 */
    public String get_class() 
	{
		return Class;
	}
//=========================================================

/**
 * True if the parameter allow multiple selection.
 * This is relavant for parameter types that can be a selection over a list of values.
 * @return True if multiple selection is allowd, false otherwise.
 */
	public boolean isMultipleSelect() 
	{
		return multipleSelect;
	}
//=========================================================

/**
 * Get the default value of the parameter.
 * @return The parameter default value.
 */
	public String[] getValue() 
	{
		// The stored array is returned directly, so changes made by the caller are seen by this
		// object. It is never null once constructed.
		return values;
	}
//=========================================================

/**
 * Retrieve the list of legal values for the parameter.
 * Legal values are normally found on parameter types that provide for a selection over a list of values.
 * The list can be empty, in which case, the selection is over the ruinning instance of the server instead of a pre-defined list.
 * @return The array of legal values.
 */
	public String[] getLegalValues() 
	{
		// An empty array means the selection has no predefined list. This is never null once
		// constructed.
		return legalValues;
	}
//=========================================================

/**
 * Get the list of struct members.
 * Struct members are used for parameters with 'Struct' type.
 * @return An array of member names/
 */
	public String[] getMembers() 
	{
		// This is null when the object was built from a stub type other than ParameterInfo2.
		return members;
	}
//=========================================================

/**
 * Is the parameter required to be filled in. 
 * A true return indicates that the parameter is required, a false return indicates the contrary, the parameter is optional.
 * @return True if parameter must be filled in.
 */
	public boolean isRequired() 
	{
		return required;
	}
//=========================================================

/**
 *  Determine whether this parameter is an implementation parameter.
 *  <br>Examples of implementation parameters include the variable "script" in the Script component
 *  and the variable "command" in the Execute Command component.  The value of this type of parameter
 *  is used to select an implementation, and additional features may be available depending on the
 *  value of implementation parameters.  More than one implementation parameter may be available for
 *  a particular component; auxiliary implementation parameters are identified via the "auxstyle"
 *  property in the component's help specification.
 *  
 * @return True if the parameter is an implementation parameter, false otherwise.
 */

	public boolean isImplementation(){
		return implementation;
	}
}
