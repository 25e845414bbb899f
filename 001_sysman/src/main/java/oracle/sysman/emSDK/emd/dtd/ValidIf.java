package oracle.sysman.emSDK.emd.dtd;

/**
 * The ValidIf element of a DynamicProperties group.
 */
public class ValidIf extends DescriptorElement
{
	static final String TAGNAME = "ValidIf";

	public ValidIf()
	{
		super(TAGNAME);
	}
}
