/*
 * Turns the answer to each data request into a bus publication, with one topic per request type.
 * Each publication is a two-element array holding the JSON text (or null) and a status string.
 * Weather results are handed to DataNode.handleWeatherResult instead, and unknown types are
 * dropped. "0" always marks a usable result, but each topic has its own failure codes, so
 * consumers must read the codes per topic.
 */
package com.quavador.aios.nodes;

import com.quavador.log.AILog;
import com.quavador.service.data.ApiUrls;
import com.quavador.service.data.RequestCallback;

import org.json.JSONObject;

class DataResultCallback implements RequestCallback {
    final DataNode dataNode;

    DataResultCallback(DataNode dataNode) {
        this.dataNode = dataNode;
    }

    @Override
    public void onResult(int type, JSONObject result, String query) {
        switch (type) {
            case ApiUrls.WEATHER: {
                AILog.verboseText("aiosprof ", "\tdata\t-\tfuncend\trequest_weather_wait");
                dataNode.handleWeatherResult(result, query);
                break;
            }
            case ApiUrls.STOCK: {
                AILog.verboseText("aiosprof ", "\tdata\t-\tfuncend\trequest_stock_wait");
                // Stock status codes: a null response gives "-1". A response without "result"
                // gives "-4" when errId is 404, and "-2" otherwise, which includes an errId that
                // is missing or JSON null.
                if (result != null) {
                    AILog.infoText("DataNode", "json : " + result);
                    if (result.isNull("result")) {
                        if (!result.isNull("errId") && result.optInt("errId") == 404) {
                            dataNode.connection.publish("data.stock.query.result", new String[]{null, "-4"});
                        } else {
                            dataNode.connection.publish("data.stock.query.result", new String[]{null, "-2"});
                        }
                    } else {
                        dataNode.connection.publish("data.stock.query.result", new String[]{result.toString(), "0"});
                    }
                } else {
                    dataNode.connection.publish("data.stock.query.result", new String[]{null, "-1"});
                }
                break;
            }
            case ApiUrls.RESTRICTION: {
                AILog.verboseText("aiosprof ", "\tdata\t-\tfuncend\trequest_restriction_wait");
                // Any non-null response is published as success "0" without its content being
                // checked, and only a null response gives "4".
                if (result != null) {
                    AILog.fatalText("DataNode", result.toString());
                    dataNode.connection.publish("data.vehiclerestriction.query.result", new String[]{result.toString(), "0"});
                } else {
                    dataNode.connection.publish("data.vehiclerestriction.query.result", new String[]{null, "4"});
                }
                break;
            }
            case ApiUrls.CHAT: {
                AILog.verboseText("aiosprof ", "\tdata\t-\tfuncend\trequest_chat_wait");
                // Chat follows the restriction rule: null gives "4" and any other response is
                // passed on as "0".
                if (result == null) {
                    dataNode.connection.publish("data.chat.question.query.result", new String[]{null, "4"});
                } else {
                    dataNode.connection.publish("data.chat.question.query.result", new String[]{result.toString(), "0"});
                }
                break;
            }
            case ApiUrls.TRAFFIC: {
                AILog.verboseText("aiosprof ", "\tdata\t-\tfuncend\trequest_traffic_wait");
                if (result != null) {
                    AILog.infoText("DataNode", "json : " + result);
                    // When there is no result, only errId 804 (published as "3") and errId 400
                    // (published as "4") produce a publication. Any other errId, or a missing one,
                    // leaves data.trafficstate.query.result without a reply for this request.
                    if (result.isNull("result")) {
                        if (!result.isNull("errId")) {
                            int errId = result.optInt("errId");
                            String errMessage = result.optString("error");
                            AILog.infoText("DataNode", "traffic error=" + errMessage);
                            if (errId == 804) {
                                dataNode.connection.publish("data.trafficstate.query.result", new String[]{null, "3"});
                            } else if (errId == 400) {
                                dataNode.connection.publish("data.trafficstate.query.result", new String[]{null, "4"});
                            }
                        }
                    } else {
                        dataNode.connection.publish("data.trafficstate.query.result", new String[]{result.toString(), "0"});
                    }
                } else {
                    // A null response, where no reply arrived, is reported as "2", which differs
                    // from the "-1" used for stock.
                    dataNode.connection.publish("data.trafficstate.query.result", new String[]{null, "2"});
                }
                break;
            }
            default:
                break;
        }
    }
}
