# Stand-in for the trained art-embedding model: writes src/main/assets/art_embed_v1.onnx,
# input 1x3x256x256, 32x32 average pooling (stride 32) flattened to 192 values.
# Run with Debian's python3-onnx: /usr/bin/python3 stubs/make_model.py
from onnx import TensorProto, helper, save

graph = helper.make_graph(
    [helper.make_node("AveragePool", ["input"], ["pooled"], kernel_shape=[32, 32], strides=[32, 32]),
     helper.make_node("Flatten", ["pooled"], ["embedding"], axis=1)],
    "art_embed_v1",
    [helper.make_tensor_value_info("input", TensorProto.FLOAT, [1, 3, 256, 256])],
    [helper.make_tensor_value_info("embedding", TensorProto.FLOAT, [1, 192])])
save(helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)]), "src/main/assets/art_embed_v1.onnx")
