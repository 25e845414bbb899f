package oracle.sysman.emSDK.emd.dtd;

/**
 * The QueryDescriptor element of a DynamicProperties group.
 */
public class QueryDescriptor extends DescriptorElement
{
	static final String TAGNAME = "QueryDescriptor";

	public QueryDescriptor()
	{
		super(TAGNAME);
	}
}
