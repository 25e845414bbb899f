package oracle.sysman.eml.sec.util;

/**
 * Implemented by the security classes. None of its constants is read, so it holds none.
 */
public interface SecConstants
{
}
