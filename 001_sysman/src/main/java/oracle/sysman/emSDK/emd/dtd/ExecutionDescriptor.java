package oracle.sysman.emSDK.emd.dtd;

/**
 * The ExecutionDescriptor element of a DynamicProperties group.
 */
public class ExecutionDescriptor extends DescriptorElement
{
	static final String TAGNAME = "ExecutionDescriptor";

	public ExecutionDescriptor()
	{
		super(TAGNAME);
	}
}
