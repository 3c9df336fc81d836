/*
 * Provides an XPath extension function that maps an identifier string to a two-level directory
 * path such as "/097/000", spreading files over up to 256 by 256 subdirectories. Saxon obtains a
 * HashedDirectoryCall, whose call method reads the single string argument and returns
 * getHashedDir's result, with any failure rethrown as an XPathException.
 */
package nl.calleto.zoekservice.xslweb.extensions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

public class HashedDirectory extends ExtensionFunctionDefinition {
	private static final StructuredQName qName = new StructuredQName("", 
			"http://zoekservice.calleto.nl/extensions",
								  "hashed-directory");

	
	@Override
	public StructuredQName getFunctionQName() {
		return qName;
	}
	 
	@Override
	public int getMinimumNumberOfArguments() {
		return 1;
	}

	@Override
	public int getMaximumNumberOfArguments() {
		return 1;
	}

	@Override
	public SequenceType[] getArgumentTypes() {
		return new SequenceType[] { SequenceType.SINGLE_STRING };
	}

	@Override
	public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
		return SequenceType.SINGLE_STRING;
	}

	@Override
	public ExtensionFunctionCall makeCallExpression() {
		return new HashedDirectoryCall();
	}

	private static class HashedDirectoryCall extends ExtensionFunctionCall {
		/**
		 * Computes the same 31-multiplier polynomial hash as String.hashCode, letting int overflow
		 * wrap; an empty string gives 0.
		 */
		private int getHashCode(String str) {
			int h = 0;
			if (str.length() > 0) {
				char val[] = str.toCharArray();
				for (int i=0;i<str.length(); i++) {
					h = 31 * h + val[i];
				}
			}
			return h;
		}

		public String getHashedDir(String name) {
			int hashcode = getHashCode(name);
			int mask = 0xff;
			// The low byte of the hash picks the first directory and the next byte the second,
			// each 0 to 255 and zero-padded to three digits; e.g. "ab" hashes to 3105, giving 33
			// and 12, so "/033/012". Masking after the shift keeps negative hashes in that range
			// too.
			int firstDir = hashcode & mask;
			int secondDir = (hashcode >> 8) & mask;
			StringBuilder sb = new StringBuilder();
			sb.append("/");
			sb.append(String.format("%03d", firstDir));
			sb.append("/");
			sb.append(String.format("%03d", secondDir));
			return sb.toString();

		}

		@Override
		public StringValue call(XPathContext context, Sequence[] arguments)
				throws XPathException {
			try {
				String id = ((StringValue) arguments[0].head()).getStringValue();
				return StringValue.makeStringValue(getHashedDir(id));
			} catch (Exception e) {
				throw new XPathException(e);
			}
		}
	}
}
