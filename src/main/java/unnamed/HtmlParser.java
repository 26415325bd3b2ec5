/*
 * Incrementally tokenizes tag-based markup that arrives in chunks and builds a tree of typed nodes
 * from it, plus a few static Vector search and ordering helpers. feed runs a character state
 * machine (tokenState 0 to 10) that gathers text runs, tag names and attributes in buffer. Each
 * finished tag goes through openTag, which maps the name through WmlTokenLookup to a node class,
 * fills its fields from the attributes, attaches it to the node on top of nodeStack and pushes it,
 * while end tags pop. Characters that may begin a multi-character marker at the end of a chunk are
 * saved in pending and replayed in front of the next chunk. The tokenizing loop runs under lock,
 * and a feed that arrives while another is running sets restartRequested, which makes the running
 * call abandon its chunk after its next tag. The owning MessageQueue receives the root node and
 * page-level pools, and is told when the document ends.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

public class HtmlParser
{
	/**
	 * Bit flags for tagType; a self-closing tag gets both bits (value 3), so openTag both pushes
	 * and pops its node in one call.
	 */
	private static final short START_TAG = 1;
	private static final short END_TAG = 2;
	/**
	 * Kind of the tag being read: START_TAG by default, END_TAG after a '/' right behind '<', or
	 * both from handleSlash; reset to START_TAG each time a tag is emitted in state 7.
	 */
	private short tagType;
	/**
	 * True once an unquoted attribute value has received a character in state 5, so leading
	 * whitespace is skipped but later whitespace ends the value.
	 */
	private boolean attrHasValue;
	/**
	 * Current tokenizer state, kept across feed calls: 0 text, 1 after '<', 2 tag name, 3 between
	 * attributes, 4 attribute name, 5 after '=', 6 quoted value, 7 emit tag, 8 skip to '>', 9
	 * after '<!', 10 comment or scriptMode body.
	 */
	private short tokenState;
	/**
	 * Node that new children are added to; refreshed from the top of nodeStack before each start
	 * tag and each non-blank text run, and it keeps its last value when the stack is empty.
	 */
	private TreeNode parent;
	/**
	 * True while a feed call is inside its loop; a second feed that sees it set raises
	 * restartRequested.
	 */
	private boolean parsing;
	private boolean restartRequested;
	/**
	 * Quote character that opened the current attribute value; only the same character closes it
	 * in state 6, so the other quote kind is kept as text.
	 */
	private char quoteChar;
	private MessageQueue owner;
	private String tagName;
	private NameValueList attributes;
	/**
	 * Index in attributes of the attribute whose value is being read; starts at -1 and is
	 * incremented as each named attribute is added, so the first one gets index 0.
	 */
	private short attrIndex;
	private String attrName;
	private String attrValue;
	/**
	 * Returned by feed: cleared by the start tag with token 8 and set by the start tag with token
	 * 39.
	 */
	private boolean done;
	/**
	 * Set when a tag whose name starts with mtt is recognised in state 10; while it is on,
	 * emitting a tag returns the tokenizer to state 10 instead of text state.
	 */
	private boolean scriptMode;
	/**
	 * Set when the tag just read ended with '-->' while scriptMode is on; state 10 then leaves
	 * script mode on the next character it sees.
	 */
	private boolean commentClosing;
	/**
	 * Collects text, tag names, attribute names and values; each state clears it when it hands its
	 * contents on.
	 */
	private StringBuffer buffer;
	// holds the unfinished tail of a chunk until the next call to feed
	private StringBuffer pending;
	/**
	 * Highest positive number parsed so far from text directly inside a type-202 node; only a
	 * value at least this large updates the owner's pending URL.
	 */
	private int lastValue;
	/**
	 * Set to owner by the token-8 start tag; the cases in openTag that use current.page expect
	 * that tag to have been seen first.
	 */
	private MessageQueue current;
	/**
	 * True while a '<!' declaration can still turn into a comment; any character in state 9 other
	 * than '>', '--' or a trailing '-' clears it, so a later '--' in the same declaration is not
	 * treated as a comment.
	 */
	private boolean commentOpen;
	/**
	 * Passed together with data to owner.startDocument when the token-8 start tag opens a
	 * document.
	 */
	String baseUrl ;
	byte[] data ;
	/**
	 * Empty array used only as the monitor that serialises the tokenizing loop in feed.
	 */
	private int[] lock ;
	/**
	 * Open nodes, innermost on top; an ordinary end tag pops the top node, while the bottom node
	 * is removed only by the token-8 end tag through popNode or by a full clear.
	 */
	private Stack nodeStack ;
	
	 /**
	  * Starts in text state with an empty stack and buffers, tagType START_TAG and attrIndex -1.
	  */
	 public HtmlParser(MessageQueue owner){
		 this.nodeStack = new Stack();
		 this.lock = new int[0];
		 this.baseUrl = null;
		 this.data = null;
		 this.commentOpen = true;
		 this.quoteChar = '"';
		 this.tagType = (short)1;
		 this.owner = owner;
		 this.attrIndex = -1;
		 this.attributes = new NameValueList();
		 this.buffer = new StringBuffer();
		 this.pending = new StringBuffer();
		 this.restartRequested = false;
		 this.parsing = false;
		 this.attrHasValue = false;
		 this.scriptMode = false;
		 this.commentClosing = false;
		 this.tagName = null;
		 this.attrName = null;
		 this.attrValue = null;
		 this.done = false;
		 this.lastValue = 0;
		 this.tokenState = 0;
	 }
	 
	 /**
	  * Removes the top node if there is one, under the stack's own lock, then tells the owner
	  * parsing has ended; used when the document tag closes and after a failed chunk.
	  */
	 private void popNode() {
		 Stack stack = this.nodeStack;
			synchronized (stack) {
				if(this.nodeStack.size() > 0) {
					this.nodeStack.pop();
				}
			}
			this.owner.onParseEnd();
	 }
	 
	 /**
	  * Tokenizes one chunk, prefixed by whatever pending held from the previous call, and returns
	  * done. mode 3 or 4 clears nodeStack once the chunk is processed, even after an exception.
	  * Example: a chunk ending in "<!-" leaves state 9 with "-" in pending, so a next chunk "- x
	  * -->" is read as "-- x -->" and the comment is skipped.
	  */
	 public final boolean feed(String data, int mode) {
		 String pendingString = "";
		 // pending is consumed here and replaced with a new buffer, so tails saved during this
		 // call belong only to the next one.
		 if(this.pending.length() == 0){
			 pendingString = data;
		 }else{
			 StringBuffer sb = new StringBuffer();
			 sb.append(this.pending.toString());
			 sb.append(data);
			 pendingString = sb.toString();
			 this.pending = new StringBuffer();
		 }
		 // Reached only when data is null and nothing was pending.
		 if(pendingString == null)
		   return this.done;
		 char[] chars = pendingString.toCharArray();
		 // Another feed is still running; it is asked to stop after its next tag before this call
		 // waits on lock.
		 if(this.parsing)
			 this.restartRequested = true;
		 
	
		 int[] i = this.lock;
		 synchronized (i) {
			 
			 try {
				 this.parsing = true;
				 for(int j=0;j<chars.length;j++){
					 switch(this.tokenState){
					   case 0:
			            switch(chars[j]){
			                // 60 is '<', so the text gathered so far ends here.
			                case 60:
			                    this.tokenState = (short)1;
			                    if(this.buffer.length() > 0)
			                    {
			                        // The run is entity-decoded first, and a run that is only
			                        // whitespace is dropped without creating a node.
			                        String text = ObjectCache.decodeEntities(this.buffer.toString());

			                        if(text.trim().length() != 0)
			                        {
			                            new String();
			                            String content = DataInputReader.normalizeText(text);
			                            text = null;
			                            // Text becomes a type-218 child of the innermost open
			                            // node; with an empty stack it is discarded.
			                            if(!this.nodeStack.empty())
			                            {
			                                this.parent = (TreeNode)this.nodeStack.peek();
			                                if(this.parent != null)
			                                {
			                                    TreeNode2 node = new TreeNode2();
			                                    node.setType(218);
			                                    node.title = content;
			                                    int k;
			                                    // Inside a type-202 parent, a positive number not
			                                    // below lastValue updates the owner's pending URL
			                                    // from the list's name. Example: if parseNumber
			                                    // yields 3 and then 2 for two runs in the same list,
			                                    // 3 is taken and lastValue becomes 3, while 2 fails
			                                    // k >= lastValue.
			                                    if(this.parent.getType() == 202 && (k = DataInputReader.parseNumber(content)) > 0 && k >= this.lastValue)
			                                    {
			                                        this.lastValue = k;
			                                        ListScreen listscreen = (ListScreen)this.parent;
			                                        short index = UrlEncoder.parseIndex(listscreen.name);
			                                        String url = "http://portal.example/";
			                                        // The page's secondaryText, when present, replaces
			                                        // the default base passed to buildUrl.
			                                        if(this.owner.page != null && this.owner.page.secondaryText != null)
			                                            url = this.owner.page.secondaryText;
			                                        url = UrlEncoder.buildUrl(listscreen.name, index, url);
			                                        url = MessageQueue.normalizeUrl(url);
			                                        this.owner.pendingUrl = url;
			                                        this.owner.page.payload = node;
			                                    }
			                                    this.parent.addChild(node);
			                                    node = null;
			                                }
			                            }
			                        }
			                        // Cleared even when the run was whitespace-only, so blank text
			                        // never carries into the next run.
			                        this.buffer.setLength(0);
			                    }
			                    break;

			                default:
			                    this.buffer.append(chars[j]);
			                    break;
			            }
			            break;
				   case 1:
			            // A name-start character begins the tag name; j-- makes the loop read it
			            // again in state 2 so it lands in buffer. Other characters, such as
			            // whitespace right after '<', are skipped.
			            if(chars[j] >= 'a' && chars[j] <= 'z' || chars[j] >= 'A' && chars[j] <= 'Z' || chars[j] == ':' || chars[j] == '_' || chars[j] >= '\300' && chars[j] <= '\326' || chars[j] >= '\330' && chars[j] <= '\366' || chars[j] >= '\370' && chars[j] <= '\377' || chars[j] >= '\u0370' && chars[j] <= '\u037D' || chars[j] >= '\u037F' && chars[j] <= '\u1FFF' || chars[j] >= '\u200C' && chars[j] <= '\u200D' || chars[j] >= '\u2070' && chars[j] <= '\u218F' || chars[j] >= '\u2C00' && chars[j] <= '\u2FEF' || chars[j] >= '\u3001' && chars[j] <= '\uD7FF' || chars[j] >= '\uF900' && chars[j] <= '\uFDCF' || chars[j] >= '\uFDF0' && chars[j] <= '\uFFFD')
			            {
			                this.tokenState = (short)2;
			                j--;
			            }

			            else if(chars[j] == '/')
			                this.tagType = (short)2;
			            else if(chars[j] == '?')
			                this.tokenState = (short)8;
			            else if(chars[j] == '!')
			                this.tokenState = (short)9;
			            else if(chars[j] == '>')
			            {
			                // '>' right after '<' goes straight to emit with no name read.
			                this.tokenState = (short)7;
			                j--;
			            }
			            break;

			           case 2:
			            // Whitespace ends the name; attributes follow in state 3.
			            if(chars[j] == ' ' || chars[j] == '\t' || chars[j] == '\r' || chars[j] == '\n')
			            {
			                this.tokenState = (short)3;
			                this.tagName = this.buffer.toString();
			                this.buffer.setLength(0);
			            }

			            else if(chars[j] == '>')
			            {
			                // After j-- the '>' is read again by state 7, which emits the tag on
			                // that character without adding it to any buffer.
			                this.tokenState = (short)7;
			                this.tagName = this.buffer.toString();
			                this.buffer.setLength(0);
			                j--;
			                // In scriptMode a name glued to '--', as in 'x-->', loses the two
			                // dashes and marks the section as closing.
			                if(this.scriptMode && this.tagName.endsWith("--"))
			                {
			                    this.tagName = this.tagName.substring(0, this.tagName.length() - 2);
			                    this.commentClosing = true;
			                }
			            }

			            else if(chars[j] == '/'){
			            	// handleSlash only sets flags or saves a chunk tail; the '/' itself is
			            	// never added to the name.
			            	handleSlash(chars,j);
			            }
			                
			            else
			                this.buffer.append(Character.toLowerCase(chars[j]));
			            break;

			           case 3:
			            // The next attribute name begins; j-- hands its first character to state
			            // 4.
			            if(chars[j] >= 'a' && chars[j] <= 'z' || chars[j] >= 'A' && chars[j] <= 'Z' || chars[j] == ':' || chars[j] == '_' || chars[j] >= '\300' && chars[j] <= '\326' || chars[j] >= '\330' && chars[j] <= '\366' || chars[j] >= '\370' && chars[j] <= '\377' || chars[j] >= '\u0370' && chars[j] <= '\u037D' || chars[j] >= '\u037F' && chars[j] <= '\u1FFF' || chars[j] >= '\u200C' && chars[j] <= '\u200D' || chars[j] >= '\u2070' && chars[j] <= '\u218F' || chars[j] >= '\u2C00' && chars[j] <= '\u2FEF' || chars[j] >= '\u3001' && chars[j] <= '\uD7FF' || chars[j] >= '\uF900' && chars[j] <= '\uFDCF' || chars[j] >= '\uFDF0' && chars[j] <= '\uFFFD')
			            {
			                this.tokenState = (short)4;
			                j--;
			            }

			            else if(chars[j] == '/')
			            	handleSlash(chars,j);
			            else if(chars[j] == '>')
			            {
			                this.tokenState = (short)7;
			                j--;
			                // After j--, chars[j] is the character before '>', so this checks
			                // whether the tag ended with '-->'. Example: for '... -->' j moves
			                // from '>' to the second '-', and chars[j - 1] is the first.
			                if(this.scriptMode && j >= 1 && chars[j] == '-' && chars[j - 1] == '-')
			                    this.commentClosing = true;
			            }
			            break;

			           case 4:
			            // '=' ends the name and adds the attribute with a null value, which is set
			            // later through attrIndex; an empty name adds no entry and leaves
			            // attrIndex unchanged. Whitespace inside a name is skipped rather than
			            // ending it.
			            if(chars[j] == '=')
			            {
			                this.tokenState = (short)5;
			                this.attrHasValue = false;
			                this.attrName = this.buffer.toString();
			                if(this.attrName != null && this.attrName.length() > 0)
			                {
			                    this.attrIndex += 1;
			                    this.attributes.add(this.attrName, null);
			                }
			                this.buffer.setLength(0);
			            }
			            else if(chars[j] == '>')
			            {
			                // A name still open at '>' is a valueless attribute and is stored with
			                // an empty string rather than null.
			                this.tokenState = (short)7;
			                this.attrName = this.buffer.toString();
			                if(this.attrName != null && this.attrName.length() > 0)
			                {
			                    this.attrIndex += 1;
			                    this.attributes.add(this.attrName, "");
			                }
			                this.buffer.setLength(0);
			                j--;
			            }
			            else if(chars[j] == '/')
			            	handleSlash(chars,j);
			            else if(chars[j] != ' ' && chars[j] != '\t' && chars[j]!= '\r' && chars[j] != '\n')
			                this.buffer.append(Character.toLowerCase(chars[j]));
			            break;

			           case 5:
			            // A quote opens a quoted value only if no unquoted character has been read
			            // yet; a quote after that becomes part of the value.
			            if((chars[j] == '\'' || chars[j] == '"') && !this.attrHasValue)
			            {
			                this.quoteChar = chars[j];
			                this.tokenState = (short)6;
			            } else
			            if(chars[j] == '>')
			            {
			                // Unquoted values are stored without entity decoding, unlike quoted
			                // ones in state 6; an empty value is stored as an empty string.
			                this.tokenState = (short)7;
			                this.attrValue = this.buffer.toString();
			                if(this.attrValue != null && this.attrValue.length() > 0)
			                    this.attributes.setValue(this.attrIndex, this.attrValue);
			                else
			                    this.attributes.setValue(this.attrIndex, "");
			                this.buffer.setLength(0);
			                j--;
			                if(this.scriptMode && j >= 1 && chars[j] == '-' && chars[j - 1] == '-')
			                    this.commentClosing = true;
			            } else
			            if(chars[j] == '/')
			            	handleSlash(chars,j);
			            else
			            if(chars[j] == ' ' || chars[j] == '\t' || chars[j] == '\r' || chars[j] == '\n')
			            {
			                // Whitespace before the value is ignored; after it, the value ends and
			                // the tokenizer returns to state 3 for further attributes.
			                if(this.attrHasValue)
			                {
			                    this.tokenState = (short)3;
			                    this.attrValue = this.buffer.toString();
			                    if(this.attrValue != null && this.attrValue.length() > 0)
			                        this.attributes.setValue(this.attrIndex, this.attrValue);
			                    else
			                        this.attributes.setValue(this.attrIndex, "");
			                    this.buffer.setLength(0);
			                    this.attrHasValue = false;
			                }
			            } else
			            {
			                this.attrHasValue = true;
			                this.buffer.append(chars[j]);
			            }
			            break;

			           case 6:
			            // Only the opening quote character closes the value; the text is
			            // entity-decoded and stored at attrIndex, and the tokenizer goes back to
			            // state 3.
			            if(chars[j] == this.quoteChar)
			            {
			                this.tokenState = (short)3;
			                this.attrValue = ObjectCache.decodeEntities(this.buffer.toString());
			                if(this.attrValue != null && this.attrValue.length() > 0){
			                    this.attributes.setValue(this.attrIndex, this.attrValue);
			                }else{
			                    this.attributes.setValue(this.attrIndex, "");
			                }
			                   
			                this.buffer.setLength(0);
			            } else
			            {
			                this.buffer.append(chars[j]);
			            }
			            break;

			         
			           case 7:
			            // Captures the finished tag and gives the tokenizer a fresh attribute list
			            // before openTag runs, so the list handed to openTag is not touched by
			            // later characters.
			            String current = this.tagName;
			            NameValueList tagAttributes = this.attributes;
			            short kind = this.tagType;
			            this.tagName = null;
			            // In scriptMode the same character is read again in state 10, so a pending
			            // commentClosing takes effect on it at once.
			            if(this.scriptMode)
			            {
			                this.tokenState = (short)10;
			                j--;
			            } else
			            {
			                this.tokenState = (short)0;
			            }
			            this.tagType = (short)1;
			            this.attributes = null;
			            this.attributes = new NameValueList();
			            this.attrIndex = -1;

			            this.openTag(current, tagAttributes, kind);
			            // A feed call that arrived meanwhile asked for a restart: the tree is
			            // dropped and the rest of this chunk is not read.
			            if(this.restartRequested)
			            {
			                this.nodeStack.removeAllElements();
			                System.gc();
			                this.parsing = false;
			                this.restartRequested = false;
			                return this.done;
			            }
			            break;

			           case 8:
			            // Processing instructions ('<?') are skipped up to the first '>'.
			            if(chars[j] == '>')
			                this.tokenState = (short)0;
			            break;

			           // After '<!': '--' opens a comment skipped in state 10, with j++ consuming
			           // the second '-', while '>' ends a declaration and other characters are
			           // skipped. A '-' that is the chunk's last character is saved in pending,
			           // when pending is empty, so a '--' split across chunks is still found.
			           case 9:
			            if(chars[j] == '>')
			            {
			                this.tokenState = (short)0;
			                this.commentOpen = true;
			            } else
			            if(chars[j] == '-' && chars.length > j + 1 && chars[j + 1] == '-' && this.commentOpen)
			            {
			                this.tokenState = (short)10;
			                this.commentOpen = true;
			                j++;
			            } else
			            if(chars[j] == '-' && chars.length == j + 1 && this.commentOpen && this.pending.length() == 0)
			                this.pending.append("-");
			            else
			                this.commentOpen = false;
			            break;

			           case 10:
			            // commentClosing was set when the last tag ended with '-->': the script or
			            // comment section ends here and this character is consumed.
			            if(this.commentClosing)
			            {
			                this.commentClosing = false;
			                this.scriptMode = false;
			                this.tokenState = (short)0;
			                break;
			            }
			            // '-->' ends the section; j += 2 skips the remaining '->'.
			            if(chars[j] == '-' && chars.length > j + 2 && chars[j + 1] == '-' && chars[j + 2] == '>')
			            {
			                this.scriptMode = false;
			                this.tokenState = (short)0;
			                j += 2;
			            }
			            // '/mtt' in any letter case reopens tag reading as an end tag; the '/' is
			            // consumed and the letters are read into the name in state 2.
			            if(chars.length > j + 3 && chars[j] == '/' && (chars[j + 1] == 'm' || chars[j + 1] == 'M') && (chars[j + 2] == 't' || chars[j + 2] == 'T') && (chars[j + 3] == 't' || chars[j + 3] == 'T'))
			            {
			                this.tokenState = (short)2;
			                this.tagType = (short)2;
			                this.scriptMode = true;
			                break;
			            }
			            // 'mtt' starts a tag name; j-- lets state 2 read the 'm' itself.
			            if(chars.length > j + 2 && (chars[j] == 'm' || chars[j] == 'M') && (chars[j + 1] == 't' || chars[j + 1] == 'T') && (chars[j + 2] == 't' || chars[j + 2] == 'T'))
			            {
			                this.tokenState = (short)2;
			                this.tagType = (short)1;
			                this.scriptMode = true;
			                j--;
			                break;
			            }
			            // a possible start of "-->" or "mtt" at the end of the chunk is kept for the next call
			            if(chars.length - 1 == j)
			            {
			                switch(chars[j])
			                {
			                case 45: // '-'
			                    // A trailing '-' is kept as '--' when the one before it is also
			                    // '-', otherwise as '-'; a '-' that is the chunk's only character
			                    // is not kept.
			                    if(j > 0)
									{
										if(chars[j - 1] == '-')
											this.pending.append("--");
										else
											this.pending.append("-");
									}

			                    break;

			                case 47: // '/'
			                    // A trailing '/' may be the start of '/mtt'.
			                    this.pending.append("/");
			                    break;

			                case 77: // 'M'
			                case 109: // 'm'
			                    // A trailing 'm' may be the start of 'mtt'; it is saved in lower
			                    // case because the later tests accept both cases.
			                    this.pending.append("m");
			                    break;

			                case 84: // 'T'
			                case 116: // 't'
			                    // A trailing 't' is kept only as the 'mt' prefix, also in lower
			                    // case.
			                    if(j > 0 && (chars[j - 1] == 'm' || chars[j - 1] == 'M'))
									{

										this.pending.append("mt");
									}

			                    break;
			                }
			                // j is already the last index, so this just ends the loop.
			                if(this.pending.length() > 0)
								j += 2;
			            }
			            break;
			        }
			     }
			  }
			
			catch (Exception exception)
				{
			
					// A failure anywhere in the chunk drops the whole tree; popNode then finds the
					// stack empty and only notifies the owner.
					this.nodeStack.removeAllElements();
					System.gc();
					exception.printStackTrace();
					popNode();
				}
			
			finally
				{
					
					 // Modes 3 and 4 drop the tree after the chunk; every path, including the
					 // early return on restart, leaves parsing and restartRequested cleared.
					 if(mode == 3 || mode == 4)
					{
						this.nodeStack.removeAllElements();
						System.gc();
					}
					this.parsing = false;
					this.restartRequested = false;
				}

			return this.done;
	        }
		
	 }
	 
	 /**
	  * Builds the node for one emitted tag. For a start tag, the name's token from WmlTokenLookup
	  * selects a node class and type code, attributes are matched by their own tokens into node
	  * fields, and the node is added under the current parent and pushed; unknown tokens get a
	  * type-0 GenericNode. For an end tag the top of nodeStack is popped without checking its
	  * name, and the token-8 end tag also pops the last node and notifies the owner. A tagType of
	  * 3 does both, in this order.
	  */
	 private void openTag(String tagName, NameValueList attributes, short tagType) {
		 int token = WmlTokenLookup.lookupIndex(tagName);
		 if((tagType & START_TAG) > 0) {
			 // With an empty stack parent keeps whatever node was assigned last, possibly from an
			 // earlier tag.
			 if(!this.nodeStack.empty()){
				 this.parent = (TreeNode)this.nodeStack.peek();
			 }
			 switch(token) {
			 case 2:
				BaseEvent baseEvent = new BaseEvent();
				baseEvent.setType(204);
				if(attributes != null) {
					for(int i=0;i<attributes.size();i++) {
						WmlTokenLookup.lookupIndex(attributes.getName(i));
					}
				}
				if(this.parent!= null){
					this.parent.addChild(baseEvent);
				}
				this.nodeStack.push(baseEvent);
				break;
			 // Opens a document: the owner is reset through startDocument, becomes current and
			 // receives the new root; done stays false until a token-39 tag is seen.
			 case 8:
				RootNode root = new RootNode();
				this.done = false;
				this.owner.startDocument(this.baseUrl,this.data);
				this.current = owner;
				root.setType(200);
				this.current.setRoot(root);
				if(this.parent != null) {
					this.parent.addChild((TreeNode) root);
				}
				this.nodeStack.push(root);
				break;
			// The attribute with token 154 names the list; that name later drives the URL built
			// from numbered text in feed.
			case 11:
				ListScreen nf = new ListScreen();
				nf.setType(202);
				if(null != attributes) {
					for (int i = 0; i < attributes.size(); i++)
						if (154 == WmlTokenLookup.lookupIndex(attributes.getName(i)))
							nf.name = attributes.getValue(i);
				}
				if(this.parent != null) {
					this.parent.addChild(nf);
				}
				this.nodeStack.push(nf);
				break;
			case 12:
				DefaultSessionStub ssn = new DefaultSessionStub();
				ssn.setType(227);
				if(this.parent != null) {
					this.parent.addChild(ssn);
				}
				this.parent = ssn; 
				this.nodeStack.push(ssn);
				break;
			case 19:
				LabelNode lb = new LabelNode();
				lb.setType(208);
				if(attributes != null) {
					for(int i=0;i<attributes.size();i++){
						switch (WmlTokenLookup.lookupIndex(attributes.getName(i))) {
						case 47:
							lb.title = attributes.getValue(i);
							break;
						case 217:
							lb.text = attributes.getValue(i);
							break;
						}
					}
				}
				if(this.parent != null) {
					this.parent.addChild(lb);
				}
				this.nodeStack.push(lb);
				break;
			// This case and several below call parent.addChild without a null test, so they need
			// an enclosing node; with none, the exception ends the chunk through the catch in
			// feed.
			case 21:
				NamedValueNode tx = new NamedValueNode();
				tx.setType(309);
				if(attributes != null) {
					for (int i = 0; i < attributes.size(); i++) 
						switch (WmlTokenLookup.lookupIndex(attributes.getName(i))) {
						case 157:
						 tx.value = attributes.getValue(i);
						 break;
						case 154:
						 tx.name = attributes.getValue(i);
						 break;
						case 17:
						 tx.title = attributes.getValue(i);
						 break;
						}
				}
				this.parent.addChild(tx);
				this.nodeStack.push(tx);
				break;
			case 22:
				ResourceEntry rx = new ResourceEntry();
				rx.setType(301);
				if(attributes != null) {
					// The label comes from a showvalue attribute or the token-60 attribute,
					// whichever comes later in the tag; enabled is true only for the exact string
					// true.
					for (int i = 0; i < attributes.size(); i++)  {
						if(DataInputReader.sameText("showvalue", attributes.getName(i)))
							rx.label = attributes.getValue(i);
						else
							DataInputReader.sameText("srcl", attributes.getName(i));
						switch (WmlTokenLookup.lookupIndex(attributes.getName(i))) {
						case 60:
							rx.label = attributes.getValue(i);
							break;
						case 66:
							rx.enabled = attributes.getValue(i).equals("true");
							break;
						}
					}
				}
				this.parent.addChild(rx);
				this.nodeStack.push(rx);
				// The node is also queued on the current page's pendingList when a page exists.
				if(this.current != null && this.current.page != null) {
					this.current.page.pendingList.addElement(rx);
				}
				break;
			case 25:
				BlankNode emptyBody = new BlankNode();
				emptyBody.setType(222);
				if(this.parent != null) {
					this.parent.addChild((TreeNode)emptyBody);
				}
				this.parent = (TreeNode)emptyBody;
				this.nodeStack.push(emptyBody);
				break;
			case 26:
				// Also registered in the page's entryPool, which needs a prior token-8 tag to have
				// set current.
				final AccountInfo accountInfo = new AccountInfo();
				accountInfo.setType(216);
				if (attributes != null) {
					for (int i = 0; i < attributes.size(); ++i) {
						switch (WmlTokenLookup.lookupIndex(attributes.getName(i))) {
						case 59:
							accountInfo.name = attributes.getValue(i);
							break;
						case 157:
							accountInfo.address = attributes.getValue(i);
							break;
						}
					}
				}
				if (this.parent != null) {
					this.parent.addChild((TreeNode)accountInfo);
				}
				this.current.page.entryPool.add(accountInfo);
				this.nodeStack.push(accountInfo);
				break;
			case 27:
				final TreeNode2 tn = new TreeNode2();
				tn.setType(218);
				if (attributes != null) {
					for (int i = 0; i < attributes.size(); ++i) {
						if (WmlTokenLookup.lookupIndex(attributes.getName(i)) == 17) {
							tn.title = attributes.getValue(i);
						}
					}
				}
				this.parent.addChild((TreeNode)tn);
				this.nodeStack.push(tn);
				break;
			case 36:
				final LabeledText timer = new LabeledText();
				timer.setType(306);
				if (attributes != null) {
					for (int i = 0; i < attributes.size(); ++i) {
						switch (WmlTokenLookup.lookupIndex(attributes.getName(i))) {
						case 157:
							timer.title3 = attributes.getValue(i);
							break;
						case 154:
							timer.value = attributes.getValue(i);
							break;
						case 17:
							timer.title = attributes.getValue(i);
							break;
						}
					}
				}
				this.parent.addChild((TreeNode)timer);
				this.nodeStack.push(timer);
				break;
			// Marks the document as done for the return value of feed; the first such title on a
			// page is copied to page.extraText and later ones do not replace it, and style is
			// stored trimmed.
			case 39:
				this.done = true;
				final CardNode cardServerQuery = new CardNode();
				cardServerQuery.setType(201);
				if (attributes != null) {
					String value = null;
					for (int i = 0; i < attributes.size(); ++i) {
						switch (WmlTokenLookup.lookupIndex(attributes.getName(i))) {
						case 52:
							cardServerQuery.id = attributes.getValue(i);
							break;
						case 60:
							cardServerQuery.title = attributes.getValue(i);
							value = cardServerQuery.title;
							if (this.current.page.extraText == null) {
								this.current.page.extraText = value;
								break;
							}
							break;
						case 114:
							cardServerQuery.enterForward = attributes.getValue(i);
							break;
						case 115:
							cardServerQuery.subtitle = attributes.getValue(i);
							break;
						case 177:
							cardServerQuery.style = attributes.getValue(i).trim();
							break;
						}
					}
				}
				if (this.parent != null) {
					this.parent.addChild((TreeNode)cardServerQuery);
				}
				this.current.page.labelPool.add(cardServerQuery);
				this.nodeStack.push(cardServerQuery);
				break;
			case 42:
				final KeyValuePair b = new KeyValuePair();
				b.setType(303);
				if (attributes != null) {
					for (int i = 0; i < attributes.size(); ++i) {
						switch (WmlTokenLookup.lookupIndex(attributes.getName(i))) {
						case 60:
							b.value = attributes.getValue(i);
							break;
						case 154:
							b.key = attributes.getValue(i);
							break;
						case 17:
							b.title = attributes.getValue(i);
							break;
						}
					}
				}
				this.parent.addChild((TreeNode)b);
				this.nodeStack.push(b);
				break;
			case 46:
				final TextPayload httpError = new TextPayload();
				httpError.setType(305);
				if (attributes != null) {
					for (int i = 0; i < attributes.size(); ++i) {
						switch (WmlTokenLookup.lookupIndex(attributes.getName(i))) {
						case 157:
							httpError.title2 = attributes.getValue(i);
							break;
						case 154:
							httpError.body = attributes.getValue(i);
							break;
						case 17:
							httpError.title = attributes.getValue(i);
							break;
						}
					}
				}
				this.parent.addChild((TreeNode)httpError);
				this.nodeStack.push(httpError);
				break;
			case 48:
				final TreeNode2 httpError2 = new RetryTask2();
				httpError2.setType(0x133);
				if (attributes != null) {
					for (int i = 0; i < attributes.size(); ++i) {
						switch (WmlTokenLookup.lookupIndex(attributes.getName(i))) {
						case 17:
							httpError2.title = attributes.getValue(i);
							break;
						}
					}
				}
				this.parent.addChild((TreeNode)httpError2);
				this.nodeStack.push(httpError2);
				break;
			// Tokens 56 and 211 share this node kind.
			case 56:
			case 211:
				final SectionNode gwUpdateInfo = new SectionNode();
				gwUpdateInfo.setType(203);
				if (attributes != null) {
					for (int i = 0; i < attributes.size(); ++i) {
						WmlTokenLookup.lookupIndex(attributes.getName(i));
					}
				}
				if (this.parent != null) {
					this.parent.addChild((TreeNode)gwUpdateInfo);
				}
				this.parent = (TreeNode)gwUpdateInfo;
				this.nodeStack.push(gwUpdateInfo);
				break;
			case 62:
				final TreeNode2 httpRefresh = new PingTask();
				httpRefresh.setType(304);
				if (attributes != null) {
					for (int i = 0; i < attributes.size(); ++i) {
						switch (WmlTokenLookup.lookupIndex(attributes.getName(i))) {
						case 17:
							httpRefresh.title = attributes.getValue(i);
							break;
						}
					}
				}
				this.parent.addChild((TreeNode)httpRefresh);
				this.nodeStack.push(httpRefresh);
				break;
			case 73:
			case 200:
				// value falls back to the token-17 attribute when the token-157 one is absent or
				// empty, whatever their order in the tag.
				final InputNode inputField = new InputNode();
				inputField.setType(207);
				String fallbackValue = null;
				if (attributes != null) {
					for (int i = 0; i < attributes.size(); ++i) {
						switch (WmlTokenLookup.lookupIndex(attributes.getName(i))) {
						case 13:
							inputField.hint = attributes.getValue(i);
							break;
						case 16:
							inputField.format = attributes.getValue(i);
							break;
						case 17:
							fallbackValue = attributes.getValue(i);
							break;
						case 24:
							inputField.inputType = attributes.getValue(i);
							break;
						case 59:
							inputField.name = attributes.getValue(i);
							break;
						case 69:
							// A missing value defaults to 10; a non-numeric one throws
							// NumberFormatException, which ends the chunk through the catch in
							// feed.
							inputField.columns = Long.parseLong(attributes.getValue(i) != null ? attributes.getValue(i).trim() : "10");
							break;
						case 99:
							inputField.maxLength = Long.parseLong(attributes.getValue(i) != null ? attributes.getValue(i).trim() : "10");
							break;
						case 118:
							inputField.imagePath = attributes.getValue(i);
							break;
						case 157:
							inputField.value = attributes.getValue(i);
							break;
						}
					}
				}
				if ((inputField.value == null || inputField.value.length() == 0) && fallbackValue != null) {
					inputField.value = fallbackValue;
				}
				if (this.parent != null) {
					this.parent.addChild((TreeNode)inputField);
				}
				// entryPool, like the other page pools, is reached through current, so a token-8
				// tag must come first.
				this.current.page.entryPool.add(inputField);
				this.nodeStack.push(inputField);
				break;
			case 79:
				final SubscriptionInfo subscriptionInfo = new SubscriptionInfo();
				subscriptionInfo.setType(213);
				if (attributes != null) {
					for (int i = 0; i < attributes.size(); ++i) {
						switch (WmlTokenLookup.lookupIndex(attributes.getName(i))) {
						case 59:
							subscriptionInfo.name = attributes.getValue(i);
							break;
						case 157:
							subscriptionInfo.value = attributes.getValue(i);
							break;
						}
					}
				}
				if (this.parent != null) {
					this.parent.addChild((TreeNode)subscriptionInfo);
				}
				this.nodeStack.push(subscriptionInfo);
				break;
			case 84:
				final GroupNode group = new GroupNode();
				group.setType(234);
				if (this.parent != null) {
					this.parent.addChild((TreeNode)group);
				}
				this.parent = (TreeNode)group;
				this.nodeStack.push(group);
				break;
			case 86:
				final FeatureNode keep = new FeatureNode();
				keep.setType(308);
				if (attributes != null) {
					for (int i = 0; i < attributes.size(); ++i) {
						switch (WmlTokenLookup.lookupIndex(attributes.getName(i))) {
						case 17:
							keep.title = attributes.getValue(i);
							break;
						case 38:
							keep.link = attributes.getValue(i);
							break;
						case 138:
							// parseShort throws on a non-numeric value, ending the chunk through
							// the catch in feed.
							keep.requiredMask = Short.parseShort(attributes.getValue(i));
							break;
						case 157:
							keep.value = attributes.getValue(i);
							break;
						}
					}
				}
				// only kept when the owner's feature mask allows it
				if ((this.owner.featureMask & keep.requiredMask) != 0x0) {
					this.parent.addChild((TreeNode)keep);
				}
				// Pushed even when not attached, so its end tag still has a node to pop.
				this.nodeStack.push(keep);
				break;
			case 101:
				final EmptyPacket emptyPacket = new EmptyPacket();
				emptyPacket.setType(225);
				if (this.parent != null) {
					this.parent.addChild((TreeNode)emptyPacket);
				}
				this.parent = (TreeNode)emptyPacket;
				this.nodeStack.push(emptyPacket);
				break;
			case 119:
				final TextEntry userInfo = new TextEntry();
				userInfo.setType(210);
				if (attributes != null) {
					for (int i = 0; i < attributes.size(); ++i) {
						if (WmlTokenLookup.lookupIndex(attributes.getName(i)) == 24) {
							userInfo.text = attributes.getValue(i);
						}
					}
				}
				if (this.parent != null) {
					this.parent.addChild((TreeNode)userInfo);
				}
				this.nodeStack.push(userInfo);
				this.current.page.labelPool.add(userInfo);
				break;
			case 121:
				final AddOnNode addOn = new AddOnNode();
				addOn.setType(221);
				if (this.parent != null) {
					this.parent.addChild((TreeNode)addOn);
				}
				this.parent = (TreeNode)addOn;
				this.nodeStack.push(addOn);
				break;
			case 127:
				final HttpRequest2 httpRequest2 = new HttpRequest2();
				httpRequest2.setType(205);
				if (attributes != null) {
					for (int i = 0; i < attributes.size(); ++i) {
						switch (WmlTokenLookup.lookupIndex(attributes.getName(i))) {
						case 91:
							httpRequest2.method = attributes.getValue(i);
							break;
						case 96:
							// followRedirects is set at each occurrence of the attribute, so the
							// last one in the tag decides.
							if (DataInputReader.sameText(attributes.getValue(i), "true")) {
								httpRequest2.followRedirects = true;
								break;
							}
							httpRequest2.followRedirects = false;
							break;
						case 154:
							httpRequest2.url = attributes.getValue(i);
							break;
						}
					}
				}
				if (this.parent != null) {
					this.parent.addChild((TreeNode)httpRequest2);
				}
				this.nodeStack.push(httpRequest2);
				break;
			case 130:
				final TextRecord textRecord = new TextRecord();
				textRecord.setType(217);
				if (attributes != null) {
					for (int i = 0; i < attributes.size(); ++i) {
						switch (WmlTokenLookup.lookupIndex(attributes.getName(i))) {
						case 157:
							textRecord.text = attributes.getValue(i);
							break;
						}
					}
				}
				if (this.parent != null) {
					this.parent.addChild((TreeNode)textRecord);
				}
				// Also registered in the page's textPool.
				this.current.page.textPool.add(textRecord);
				this.nodeStack.push(textRecord);
				break;
			case 131:
				final DefaultReq runtimeUpdate = new DefaultReq();
				runtimeUpdate.setType(212);
				if (attributes != null) {
					for (int i = 0; i < attributes.size(); ++i) {
						WmlTokenLookup.lookupIndex(attributes.getName(i));
					}
				}
				if (this.parent != null) {
					this.parent.addChild((TreeNode)runtimeUpdate);
				}
				this.nodeStack.push(runtimeUpdate);
				break;
			case 145:
				final PanelNode prosa = new PanelNode();
				prosa.setType(220);
				if (this.parent != null) {
					this.parent.addChild((TreeNode)prosa);
				}
				this.parent = (TreeNode)prosa;
				this.nodeStack.push(prosa);
				break;
			case 148:
				final SettingsScreen settingsScreen = new SettingsScreen();
				settingsScreen.setType(228);
				if (attributes != null) {
					for (int i = 0; i < attributes.size(); ++i) {
						WmlTokenLookup.lookupIndex(attributes.getName(i));
					}
				}
				if (this.parent != null) {
					this.parent.addChild((TreeNode)settingsScreen);
				}
				this.nodeStack.push(settingsScreen);
				break;
			case 151:
				final PlaceholderInfo proposedRefresh = new PlaceholderInfo();
				proposedRefresh.setType(223);
				if (this.parent != null) {
					this.parent.addChild((TreeNode)proposedRefresh);
				}
				this.parent = (TreeNode)proposedRefresh;
				this.nodeStack.push(proposedRefresh);
				break;
			case 171:
				final ValueNode action = new ValueNode();
				action.setType(211);
				if (attributes != null) {
					for (int i = 0; i < attributes.size(); ++i) {
						switch (WmlTokenLookup.lookupIndex(attributes.getName(i))) {
						case 126:
							action.label = attributes.getValue(i);
							break;
						case 157:
							action.value = attributes.getValue(i);
							break;
						}
					}
				}
				if (this.parent != null) {
					this.parent.addChild((TreeNode)action);
				}
				this.nodeStack.push(action);
				break;
			case 181:
				final GatewayNode gateway = new GatewayNode();
				gateway.setType(226);
				if (this.parent != null) {
					this.parent.addChild((TreeNode)gateway);
				}
				this.parent = (TreeNode)gateway;
				this.nodeStack.push(gateway);
				break;
			case 183:
				final ImageNode imageNode = new ImageNode();
				imageNode.setType(206);
				if (attributes != null) {
					for (int i = 0; i < attributes.size(); ++i) {
						switch (WmlTokenLookup.lookupIndex(attributes.getName(i))) {
						case 13:
							imageNode.altText = attributes.getValue(i);
							break;
						case 118:
							imageNode.alternative = attributes.getValue(i);
							break;
						}
					}
				}
				if (this.parent != null) {
					this.parent.addChild((TreeNode)imageNode);
				}
				// Also registered in the page's iconPool.
				this.current.page.iconPool.add(imageNode);
				this.nodeStack.push(imageNode);
				break;
			case 238:
				final ContainerNode container = new ContainerNode();
				container.setType(224);
				if (this.parent != null) {
					this.parent.addChild((TreeNode)container);
				}
				this.parent = (TreeNode)container;
				this.nodeStack.push(container);
				break;
			case 202:
				final PanelNode panel = new PanelNode();
				panel.setType(220);
				if (this.parent != null) {
					this.parent.addChild(panel);
				}
				this.parent = panel;
				this.nodeStack.push(panel);
				break;
			case 227:
				final Helper helper = new Helper();
				helper.setType(215);
				if (this.parent != null) {
					this.parent.addChild(helper);
				}
				this.nodeStack.push(helper);
				break;
			case 253:
				final MarkerNode marker = new MarkerNode();
				marker.setType(214);
				if (this.parent != null) {
					this.parent.addChild(marker);
				}
				this.nodeStack.push(marker);
				break;
			default:
				final GenericNode codeChallengeResponse = new GenericNode();
				codeChallengeResponse.setType(0);
				if (this.parent != null) {
					this.parent.addChild((TreeNode)codeChallengeResponse);
				}
				this.parent = (TreeNode)codeChallengeResponse;
				this.nodeStack.push(codeChallengeResponse);
				break;
			}
			
		}
		// An end tag pops the innermost node but never the last one; that is left for the token-8
		// end tag, which removes it through popNode. Example: '<a/>' arrives with tagType 3, so
		// its node is pushed above and popped here in the same call.
		if ((tagType & END_TAG) > 0) {
			Stack stack = this.nodeStack;
			synchronized (stack) {
				if(this.nodeStack.size()>1) {
					this.nodeStack.pop();
				}
			}
			if (WmlTokenLookup.lookupIndex(tagName) == 8) {
				this.parsing = false;
				this.popNode();
			}
		}
	 }
	 /**
	  * Called on '/' inside a tag. '/>' and '/-->' make the tag self-closing by setting tagType to
	  * 3; when the chunk ends inside such a sequence ('/', '/-' or '/--'), that tail is saved in
	  * pending so the next chunk starts with it. Example: a chunk ending in '/-' with n at the '/'
	  * has length n + 2, so '/-' is saved.
	  */
	 private void handleSlash(final char[] array, final int n) {
			if ((array.length > n + 1 && array[n + 1] == '>') || (array.length > n + 3 && array[n + 1] == '-' && array[n + 2] == '-' && array[n + 3] == '>')) {
				this.tagType = 3;
				return;
			}
			if (array.length == n + 3 && array[n + 1] == '-' && array[n + 2] == '-') {
				this.pending.append("/--");
				return;
			}
			if (array.length == n + 2 && array[n + 1] == '-') {
				this.pending.append("/-");
				return;
			}
			if (array.length == n + 1) {
				this.pending.append("/");
			}
		}

	 
	 /**
	  * Returns the tokenizer to text state with empty buffers and stack so the next feed starts a
	  * new document; lastValue goes back to 0 so numbered text is accepted again from any positive
	  * value. done, current and the attribute list are left as they are.
	  */
	 public final void reset(){
		 this.parent = null;
		 this.lastValue = 0;
		 this.nodeStack.removeAllElements();
		 this.restartRequested = false;
		 this.parsing = false;
		 this.attrHasValue = false;
		 this.scriptMode = false;
		 this.commentOpen = true;
		 this.quoteChar = '"';
		 this.tagType = (short)1;
		 this.tokenState = (short)0;
		 this.buffer = new StringBuffer();
		 this.pending = new StringBuffer();
		 this.commentClosing = false;
	 }

	 /**
	  * Leaves every field at its Java default; none of the setup done by the owner constructor
	  * happens.
	  */
	 public HtmlParser() {}
	 
	 /**
	  * Moves o to the front of vector, matching by equals, and trims the list to size entries when
	  * size is positive. Returns false for null arguments or when o is already first. Example: [a,
	  * b, c] with d and size 3 becomes [d, a, b, c] and then [d, a, b]; with c it becomes [c, a,
	  * b].
	  */
	 public static boolean moveToFront(Vector vector, Object o, int size) {
			if (vector != null && o != null) {
				int index = indexOfElement(vector, o);
				if (index == 0) {
					return false;
				}
				if (index > 0) {
					vector.removeElementAt(index);
				}
				vector.insertElementAt(o, 0);
				if (size > 0 && vector.size() > size) {
					vector.removeElementAt(vector.size() - 1);
				}
				return true;
			}
			return false;
		}
	 /**
	  * Linear scan calling o.equals on each element; -1 for a null vector, a null o or no match.
	  */
	 public static int indexOfElement(Vector vector, Object o) {
		 if(vector != null && o != null) {
			 for(int i=0; i<vector.size(); i++){
				 if(o.equals(vector.elementAt(i))){
					 return i;
				 } 
			 }
			 return -1;
		 }
		 return -1;
	 }
	 
	 /**
	  * Keeps an already sorted vector sorted by inserting o where binarySearchWith reports, and
	  * refuses an element that compares equal to an existing one. Example: [1, 3, 5] with 4 gives
	  * -3 from the search, so o goes in at index 2 and true is returned.
	  */
	 public static boolean insertSorted(Vector vector, Object o, ElementComparator comparator) {
			int position = binarySearchWith(vector, o, comparator);
			if (position < 0) {
				vector.insertElementAt(o, -position - 1);
				return true;
			}
			return false;
		}
	 /**
	  * Binary search where each element must be an Indexer whose indexOf(o) acts as a comparison:
	  * negative means the element sorts before o, zero a match, positive after. Returns the match
	  * index or -(insertion point) - 1. n + size >> 1 is (n + size) / 2, since + binds tighter
	  * than >>.
	  */
	 public static int binarySearch(Vector vector ,Object o){
		 int n = 0;
		 int size = vector.size() - 1;
		 while(n <= size) {
			 int n2 = n + size >> 1;
			 int indexOf;
			 if((indexOf = ((Indexer)vector.elementAt(n2)).indexOf(o)) < 0){
				 n = n2 + 1;
			 }else if(indexOf <= 0) {
				 return n2;
			 }else {
				 size = n2 - 1;
			 }
		 }
		 return -n - 1;
	 }
	 /**
	  * Same search using comparator.compare(element, o); a null comparator falls back to the
	  * Indexer form.
	  */
	 public static int binarySearchWith(Vector vector, Object o, ElementComparator comparator) {
			if (comparator == null) {
				return binarySearch(vector, o);
			}
			int n = 0;
			for (int n2 = vector.size() - 1; n <= n2;) {
				int n3 = n + n2 >> 1;
				int compare;
				if ((compare = comparator.compare(vector.elementAt(n3), o)) < 0) {
					n = n3 + 1;
				} else {
					if (compare <= 0) {
						return n3;
					}
					n2 = n3 - 1;
				}
			}
			return -n - 1;
		}
	

}
