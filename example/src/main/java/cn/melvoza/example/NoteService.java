package cn.melvoza.example;

import cn.melvoza.example.mapper.NoteMapper;
import cn.melvoza.model.TrafficParam;
import cn.melvoza.util.Result;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Module bean reached through the gateway: stores the text it is given and reads it back.
 */
@Component
public class NoteService {
    @Autowired
    private NoteMapper noteMapper;

    public TrafficParam save(TrafficParam req) {
        noteMapper.insert(req.getTraceId(), req.getReqDataString("text"));
        TrafficParam resp = new TrafficParam(req).setResult(Result.SUCCESS);
        resp.setRespData("text", noteMapper.find(req.getTraceId()));
        return resp;
    }
}
