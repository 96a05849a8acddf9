"""TPE search for TPE_main: minimizes the loss that TPE_main.doIt returns, through the py4j
gateway that TPE_main starts on port 25335.

--integers holds the last index of each int/ordinal variable, --reals a min and a max for each
real variable; every index from 0 to its last index is drawn."""
import argparse

from hyperopt import fmin, hp, tpe
from py4j.java_gateway import GatewayParameters, JavaGateway

GATEWAY_PORT = 25335


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--integers", type=int, nargs="*", default=[])
    parser.add_argument("--reals", type=float, nargs="*", default=[])
    args = parser.parse_args()

    gateway = JavaGateway(gateway_parameters=GatewayParameters(port=GATEWAY_PORT, auto_convert=True))
    connecter = gateway.entry_point

    space = [hp.randint("int%d" % i, last + 1) for i, last in enumerate(args.integers)]
    space += [hp.uniform("real%d" % i, args.reals[2 * i], args.reals[2 * i + 1])
              for i in range(len(args.reals) // 2)]

    def loss(point):
        values = [int(v) for v in point[:len(args.integers)]] + [float(v) for v in point[len(args.integers):]]
        return connecter.doIt(values)

    best = fmin(loss, space, algo=tpe.suggest, max_evals=connecter.getEvaluations(), show_progressbar=False)
    print("best: " + ", ".join("%s=%s" % (name, best[name]) for name in sorted(best)))
    gateway.close()


if __name__ == "__main__":
    main()
