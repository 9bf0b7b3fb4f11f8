/*
 * Walks a deployed process definition from its initial activity and collects the activities that a
 * given form's data would reach. getAllDefinition looks up the definition through the repository
 * service held by Spring and hands an empty list to visit. visit follows outgoing transitions
 * depth first and uses that same list as its visited set, so loops and joins stop at the first
 * repeat. Each condition text is evaluated with JUEL against the form map, and any evaluation that
 * throws counts as not holding.
 */
package net.calnovex.mactiviti.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.calnovex.basic.util.SpringUtil;

import org.activiti.engine.RepositoryService;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.bpmn.parser.BpmnParse;
import org.activiti.engine.impl.juel.ExpressionFactoryImpl;
import org.activiti.engine.impl.juel.SimpleContext;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmActivity;
import org.activiti.engine.impl.pvm.PvmProcessElement;
import org.activiti.engine.impl.pvm.PvmTransition;

/**
 * 流程定义工具
 */
public class ActivitiUtil {

    /**
     * 按表单数据求流程实例从开始会经过的节点：排他网关取第一条条件成立的连线，没有则取默认连线；
     * 其它节点取没有条件或条件成立的全部连线
     * @param processDefinitionId 流程定义id
     * @param requestMap 表单数据
     * @return 经过的节点，按到达的顺序，每个节点一次
     */
    public static List<PvmProcessElement> getAllDefinition(String processDefinitionId, Map requestMap) {
        // The cast is needed because getDeployedProcessDefinition is declared on
        // RepositoryServiceImpl, not on the RepositoryService interface; the entity cast on the
        // next line gives access to getInitial, the start activity.
        RepositoryServiceImpl repositoryService = (RepositoryServiceImpl) SpringUtil.getBean(RepositoryService.class);
        ProcessDefinitionEntity definition = (ProcessDefinitionEntity) repositoryService.getDeployedProcessDefinition(processDefinitionId);
        List<PvmProcessElement> activities = new ArrayList<>();
        visit(definition.getInitial(), requestMap, activities);
        return activities;
    }

    private static void visit(PvmActivity activity, Map variables, List<PvmProcessElement> activities) {
        // Membership is checked before anything else, so a node reached twice is neither added
        // again nor expanded again. The lookup is a linear scan of the list.
        if (activities.contains(activity)) {
            return;
        }
        activities.add(activity);
        boolean gateway = "exclusiveGateway".equals(activity.getProperty("type"));
        // Holds the id of the gateway's default flow, which is compared against each transition id
        // below.
        Object defaultFlow = activity.getProperty("default");
        List<PvmTransition> next = new ArrayList<>();
        for (PvmTransition transition : activity.getOutgoingTransitions()) {
            Object condition = transition.getProperty(BpmnParse.PROPERTYNAME_CONDITION_TEXT);
            // A flow with no condition is always taken from an ordinary node, but from an
            // exclusive gateway it is taken only if it is not the default flow. Example: a gateway
            // with f1 (condition on days) and a default f2. With days=5, f1 holds and the loop
            // breaks. With days=2, f1 fails and f2 is skipped here, so next stays empty and the
            // default is added below.
            boolean holds = condition == null ? !gateway || !transition.getId().equals(defaultFlow) : evaluate(condition.toString(), variables);
            if (holds) {
                next.add(transition);
                if (gateway) {
                    // A gateway takes only the first holding flow, in the order the transitions
                    // are listed.
                    break;
                }
            }
        }
        // The default flow is used only when no flow held. A gateway with no default and no
        // holding flow ends the walk there.
        if (gateway && next.isEmpty() && defaultFlow != null) {
            next.add(activity.findOutgoingTransition(defaultFlow.toString()));
        }
        // Recursing in transition order makes the result a depth-first preorder of the reachable
        // nodes.
        for (PvmTransition transition : next) {
            visit(transition.getDestination(), variables, activities);
        }
    }

    /**
     * 以表单数据求条件表达式的值，表达式中用到表单没有的字段时为不成立
     */
    private static boolean evaluate(String condition, Map variables) {
        ExpressionFactoryImpl factory = new ExpressionFactoryImpl();
        SimpleContext context = new SimpleContext();
        // Each form entry is bound as a constant value expression under the string form of its
        // key.
        variables.forEach((k, v) -> context.setVariable(k.toString(), factory.createValueExpression(v, Object.class)));
        try {
            // Boolean.TRUE.equals makes a null or non-true result count as false. An unknown
            // identifier or a malformed expression throws a RuntimeException, which is caught
            // below and also yields false.
            return Boolean.TRUE.equals(factory.createValueExpression(context, condition, Boolean.class).getValue(context));
        } catch (RuntimeException e) {
            return false;
        }
    }
}
