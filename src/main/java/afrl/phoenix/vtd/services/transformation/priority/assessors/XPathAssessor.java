/*
 * Assigns a priority to text messages by parsing their bytes with VTD-XML, evaluating one compiled
 * XPath expression to a string and looking that string up in a value-to-priority table, with a
 * default when no entry matches. The parser and compiled expression belong to the instance and are
 * reused on every call, so each evaluation resets them afterwards. setPriorityRange must be called
 * before assessment, because the chosen relative priority is always mapped through that range.
 */
package afrl.phoenix.vtd.services.transformation.priority.assessors;

import afrl.phoenix.information.InformationPacket;
import afrl.phoenix.information.messages.Message;
import afrl.phoenix.information.messages.TextMessage;
import afrl.phoenix.services.transformation.priority.PrioritizationPolicy;
import afrl.phoenix.services.transformation.priority.PriorityAssessor;
import afrl.phoenix.services.transformation.priority.PriorityRange;
import afrl.phoenix.services.transformation.priority.RelativePriority;

import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.XPathParseException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class XPathAssessor<M extends Message> implements PriorityAssessor<M> {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(XPathAssessor.class);
    
    private AutoPilot expression;
    private Map<String, RelativePriority> valueToPriorityMap;
    private RelativePriority defaultPriority;
    private PriorityRange range;
    private String expressionStr;
    
    private final VTDGen vg = new VTDGen();
    
    /**
     * Compiling the expression here makes a malformed XPath fail at construction, not on each
     * message.
     */
    public XPathAssessor(String expressionStr, Map<String, RelativePriority> valueToPriorityMap, RelativePriority defaultPriority) throws XPathExpressionException, XPathParseException {
        expression = new AutoPilot();
        expression.selectXPath(expressionStr);
        this.valueToPriorityMap = valueToPriorityMap;
        this.defaultPriority = defaultPriority;
        this.expressionStr = expressionStr;
    }
    
    @Override
    public void assessAndAnnotate(InformationPacket<M> information) {
        M message = information.getInformation().getMessage();
        // Non-text messages return without any priority being set.
        if(!(message instanceof TextMessage)) return;
        String value = null;
        try {
            vg.setDoc(information.getInformation().getMessage().getBytes());
            // Passing false turns namespace awareness off during parsing.
            vg.parse(false);
            expression.bind(vg.getNav());
            value = expression.evalXPathToString();
        } catch(Exception e) {
            LOGGER.debug("Exception occurred while evaluating xpath. XPath expression: " + expressionStr + ", message: " + ((TextMessage) message).getText(), e);
        } finally {
            // Resetting and clearing in finally lets the next call reuse the shared parser and
            // expression even after a failure, and a failed evaluation leaves value null for the
            // lookup below.
            expression.resetXPath();
            vg.clear();
        }
        RelativePriority relPriority = valueToPriorityMap.get(value);
        information.setPriority(range.mapPriorityToRange(relPriority != null ? relPriority : defaultPriority));
    }
    
    @Override
    public void setPolicies(List<PrioritizationPolicy<M>> policies) {
        
    }
    
    @Override
    public String getPolicyReport() {
        return valueToPriorityMap.toString();
    }
    
    @Override
    public void setPriorityRange(PriorityRange range) {
        this.range = range;
    }
    
    @Override
    public boolean cleanup() { 
        return true;
    }
    
    @Override
    public PriorityAssessor<M> copy() {
        XPathAssessor<M> copy = null;
        try {
            // The table is copied into a new HashMap, but the range is not carried over, so the
            // copy needs its own setPriorityRange call; a failed construction returns null.
            copy = new XPathAssessor<M>(expressionStr, new HashMap<String, RelativePriority>(valueToPriorityMap), defaultPriority);
        } catch(Exception e) {
            LOGGER.error("Unable to copy this assesor, an exception occurred in creating a new instance", e);
        }
        return copy;
    }
    
}
