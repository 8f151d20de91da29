public final class Locator {
	
	public String path;
	public Control control;
	String tag;
	public long amount;

	public Locator(String payment, Control control) {
		int paramSplit;
		// Format is path;tag;amount. Without a second ';' the rest is the tag and amount stays
		// 0. For "a;b;12", path is "a", tag is "b" and the amount parses "12".
		if ((paramSplit = payment.indexOf(';', 0)) >= 0) {
			path = payment.substring(0, paramSplit);
			int paramTagSplit = payment.indexOf(';', paramSplit+1);
			if (paramTagSplit > paramSplit) {
				tag = payment.substring(paramSplit+1, paramTagSplit);
				amount = CurrencyFormat.parseAmount(
						payment.substring(paramTagSplit + 1));
			} else tag = payment.substring(paramSplit+1);
		} else path = payment;

		// An empty tag is stored as null.
		if (StringTable.EMPTY.equals(tag)) tag = null;
		
		this.control = control;
	}
}
